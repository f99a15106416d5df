/*
 * Immutable value holding a pad's id, name, selected key and prepared flag.
 */
package dev.rallavia.remote

data class RemotePadSummary(
    val id: String,
    val name: String,
    val selectedKey: String,
    val prepared: Boolean,
)

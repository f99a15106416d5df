/*
 * Reply to one remote command, matched to it by request ID.
 */
package dev.rallavia.remote

data class RemoteCommandResult(
    val requestId: String,
    val accepted: Boolean,
    val message: String? = null
)

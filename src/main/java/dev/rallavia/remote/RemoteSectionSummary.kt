/*
 * Holds one section's id, name and start and end times in milliseconds.
 */
package dev.rallavia.remote

data class RemoteSectionSummary(
    val id: String,
    val name: String,
    val startMs: Long,
    val endMs: Long,
)

/*
 * Groups song, setlist and file counts into one immutable value.
 */
package dev.rallavia.backup

data class RestoreResult(
    val songs: Int,
    val setlists: Int,
    val files: Int,
)

/*
 * Groups a file name, song and setlist counts, and a byte total into one immutable value.
 */
package dev.rallavia.backup

data class BackupResult(
    val fileName: String,
    val songs: Int,
    val setlists: Int,
    val bytes: Long,
)

/*
 * Immutable summary returned from an export: song, title, file name and counts.
 */
package dev.rallavia.stagepack

data class StagePackExportResult(
    val songId: String,
    val title: String,
    val fileName: String,
    val files: Int,
    val sourceBytes: Long,
)

/*
 * Immutable summary of an import: source and new song ids, title, and counts.
 */
package dev.rallavia.stagepack

data class StagePackImportResult(
    val sourceSongId: String,
    val importedSongId: String,
    val title: String,
    val tracks: Int,
    val sections: Int,
    val files: Int,
)

/*
 * Parses and normalises edited metadata text, merges it into the stored song, saves it and
 * recovers guide sections. It returns null if the song is missing. Otherwise it returns the saved
 * song and whether sections were generated.
 */
package dev.rallavia.ui

internal suspend fun RallaViaViewModel.saveSongMetadataResult(
    songId: String,
    bpmText: String,
    timeSignature: String,
    gridOffsetMsText: String,
    title: String,
    artist: String,
    key: String,
    notes: String,
): RallaViaViewModel.MetadataSaveResult? {
    val current = app.repository.getSong(songId) ?: return null
    // Accepts a comma as decimal separator; values outside 20..400 BPM are dropped.
    val bpm = bpmText
        .trim()
        .replace(',', '.')
        .toDoubleOrNull()
        ?.takeIf { it in 20.0..400.0 }
    // The whole trimmed text must match, so "7/8" is kept, while "0/4" or "12" falls back to
    // "4/4".
    val signature = timeSignature
        .trim()
        .takeIf { it.matches(Regex("[1-9]\\d?/([1-9]\\d?)")) }
        ?: "4/4"
    // An offset of "-50" becomes 0 and "90000" becomes 60000; text that isn't a number keeps the
    // stored offset.
    val gridOffset = gridOffsetMsText
        .trim()
        .toLongOrNull()
        ?.coerceIn(0L, 60000L)
        ?: current.gridOffsetMs

    // A blank title keeps the old one and a blank key becomes null, but an unparsable BPM clears
    // the stored BPM.
    val updated = current.copy(
        title = title.trim().ifBlank { current.title },
        artist = artist.trim(),
        bpm = bpm,
        musicalKey = key.trim().ifBlank { null },
        timeSignature = signature,
        gridOffsetMs = gridOffset,
        notes = notes.trim(),
    )
    app.repository.updateSong(updated)
    // This runs after the update so that recovery sees the saved metadata.
    val generatedSections = recoverNativeGuideSections(updated)
    return RallaViaViewModel.MetadataSaveResult(song = updated, generatedSections = generatedSections)
}

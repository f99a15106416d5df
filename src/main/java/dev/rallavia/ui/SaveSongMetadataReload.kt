/*
 * Saves song metadata on the IO dispatcher, then decides whether the player must reload the song.
 */
package dev.rallavia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RallaViaViewModel.saveSongMetadataReload(
    loadAfterSave: Boolean,
    songId: String,
    bpmText: String,
    timeSignature: String,
    gridOffsetMsText: String,
    title: String,
    artist: String,
    key: String,
    notes: String,
) {
    // A null result means the song was not found, and the function returns without reloading.
    val result = withContext(Dispatchers.IO) {
        saveSongMetadataResult(
            songId = songId,
            bpmText = bpmText,
            timeSignature = timeSignature,
            gridOffsetMsText = gridOffsetMsText,
            title = title,
            artist = artist,
            key = key,
            notes = notes,
        )
    } ?: return
    val currentSong = player.value.song
    // A reload happens if the caller asked for one, or if the save generated sections for the song
    // loaded in the player; generated sections for another song cause no reload.
    val shouldReload = loadAfterSave ||
        (result.generatedSections && currentSong?.id == result.song.id)
    if (shouldReload) {
        // Guide state is refreshed before the audio reload so the reload sees it.
        refreshNativeGuideState(result.song.id)
        app.audio.loadSong(result.song.id)
    }
}

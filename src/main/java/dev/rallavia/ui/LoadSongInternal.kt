/*
 * Loads a song by recovering its stored native guide sections on the IO dispatcher, refreshing
 * guide state, then starting audio at the given position.
 */
package dev.rallavia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RallaViaViewModel.loadSongInternal(songId: String, initialPositionMs: Long, unloadCurrent: Boolean) {
    // Unloading is skipped when no song is loaded or the same song is requested again.
    if (unloadCurrent && player.value.song?.id != null && player.value.song?.id != songId) {
        withContext(Dispatchers.Default) { unloadCurrentSong() }
    }
    withContext(Dispatchers.IO) { app.repository.getSong(songId)?.let { recoverNativeGuideSections(it) } }
    refreshNativeGuideState(songId)
    app.audio.loadSong(songId, initialPositionMs)
}

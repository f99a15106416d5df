/*
 * Fetches a song entity by id from the app repository; the result is nullable.
 */
package dev.rallavia.ui

import dev.rallavia.model.SongEntity

suspend fun RallaViaViewModel.fetchPreviouslyLoadedSong(previouslyLoadedSongId: String): SongEntity? {
    return app.repository.getSong(previouslyLoadedSongId)
}

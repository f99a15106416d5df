/*
 * Fetches a song bundle by id from the repository, passing through its nullable result.
 */
package dev.rallavia.audio

import dev.rallavia.model.SongBundle

suspend fun AudioEngineController.loadSongBundle(songId: String): SongBundle? = repository.getSongBundle(songId)

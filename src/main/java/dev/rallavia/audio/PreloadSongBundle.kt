/*
 * Fetches a song bundle by id from the repository for preloading, passing through its nullable
 * result.
 */
package dev.rallavia.audio

import dev.rallavia.model.SongBundle

suspend fun AudioEngineController.preloadSongBundle(songId: String): SongBundle? = repository.getSongBundle(songId)

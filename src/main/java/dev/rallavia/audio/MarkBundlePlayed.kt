/*
 * Marks the bundle's song as played in the repository, keyed by the song's id.
 */
package dev.rallavia.audio

import dev.rallavia.model.SongBundle

suspend fun AudioEngineController.markBundlePlayed(bundle: SongBundle) {
    repository.markPlayed(bundle.song.id)
}

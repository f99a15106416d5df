/*
 * Sends the same tracks, bpm, beats per bar and grid offset as loading does, but to the native
 * preload call, returning its Boolean.
 */
package dev.rallavia.audio

import dev.rallavia.model.SongBundle

fun AudioEngineController.preloadSongIntoEngine(bundle: SongBundle, beatsPerBar: Int): Boolean {
    return native.preloadSong(bundle.tracks, bundle.song.bpm, beatsPerBar, bundle.song.gridOffsetMs)
}

/*
 * Hands the bundle's tracks, bpm, beats per bar and grid offset to the native loader and returns
 * its Boolean.
 */
package dev.rallavia.audio

import dev.rallavia.model.SongBundle

fun AudioEngineController.loadSongIntoEngine(bundle: SongBundle, beatsPerBar: Int): Boolean {
    return native.loadSong(bundle.tracks, bundle.song.bpm, beatsPerBar, bundle.song.gridOffsetMs)
}

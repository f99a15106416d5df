/*
 * Deletes one cue of a song by the song and cue ids, without blocking the calling thread.
 */
package dev.rallavia.ui.screens

import dev.rallavia.RallaViaApplication
import dev.rallavia.midi.MidiTimelineCue
import dev.rallavia.model.SongEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeMidiTimelineCue(
    app: RallaViaApplication,
    song: SongEntity,
    cue: MidiTimelineCue,
) {
    // The caller suspends until the IO-dispatched removal finishes.
    withContext(Dispatchers.IO) {
        app.midiTimelineCues.remove(song.id, cue.id)
    }
}

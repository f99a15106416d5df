/*
 * Inserts or replaces a MIDI timeline cue, running the store call on the IO dispatcher.
 */
package dev.rallavia.ui.screens

import dev.rallavia.RallaViaApplication
import dev.rallavia.midi.MidiTimelineCue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun upsertMidiTimelineCue(app: RallaViaApplication, cue: MidiTimelineCue) {
    withContext(Dispatchers.IO) {
        app.midiTimelineCues.upsert(cue)
    }
}

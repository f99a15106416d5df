/*
 * Syncs a song's MIDI timeline cues with the sections in the current player state, removing cues
 * whose section ids are no longer present.
 */
package dev.rallavia.ui.screens

import androidx.compose.runtime.State
import dev.rallavia.RallaViaApplication
import dev.rallavia.audio.PlayerState

internal fun refreshMidiTimelineCueSections(
    app: RallaViaApplication,
    songId: String,
    player: State<PlayerState>,
) {
    // Loads first so that the pruning below works on the song's stored cues.
    app.midiTimelineCues.ensureLoaded(songId)
    val sectionIds = player.value.sections.map { it.id }.toSet()
    // Only prune cues once the song's sections are known
    if (sectionIds.isNotEmpty()) {
        app.midiTimelineCues.removeMissingSections(songId, sectionIds)
    }
}

/*
 * Polls the audio engine on a background audio-priority thread and sends a section's enabled MIDI
 * cues when playback enters that section. Each pass reads the song and its sections from the
 * controller state, and the position, play and count-in status from the native engine. It keeps
 * the last section and position between passes to decide whether an entry happened. When the song
 * changes, the store is loaded and pruned of sections that no longer exist. Cues go through the
 * device manager only while its output is connected.
 */
package dev.rallavia.midi

import android.os.Process
import dev.rallavia.audio.AudioEngineController
import dev.rallavia.audio.NativeAudioEngine
import dev.rallavia.debug.RallaViaDebugLog

class MidiTimelineCueController(
    private val devices: MidiDeviceManager,
    private val store: MidiTimelineCueStore,
    private val audio: AudioEngineController,
    private val native: NativeAudioEngine,
) {
    @Volatile private var closed = false
    /**
     * The thread starts during construction, so polling begins as soon as the controller exists;
     * as a daemon it does not keep the process alive.
     */
    private val thread = Thread(::run, "RallaVia-MIDI-Cues").apply {
        isDaemon = true
        start()
    }

    /**
     * The interrupt cuts a pending sleep short, so the loop sees the flag without waiting out the
     * sleep.
     */
    fun close() {
        closed = true
        thread.interrupt()
    }

    private fun run() {
        // Raising the priority may fail; the failure is ignored and the loop runs at the default
        // priority.
        runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
        var observedSongId: String? = null
        var lastSectionId: String? = null
        var lastPositionMs = 0L
        var wasPlaying = false

        while (!closed) {
            val current = audio.state.value
            val song = current.song
            // With no song, all tracking is reset so the next song starts fresh.
            if (song == null) {
                observedSongId = null
                lastSectionId = null
                lastPositionMs = 0L
                wasPlaying = false
                sleep(IDLE_SLEEP_MS)
                continue
            }

            if (observedSongId != song.id) {
                observedSongId = song.id
                store.ensureLoaded(song.id)
                // Pruning is skipped when there are no sections, so an empty section list never
                // removes every stored cue.
                if (current.sections.isNotEmpty()) {
                    store.removeMissingSections(song.id, current.sections.map { it.id }.toSet())
                }
                lastSectionId = null
                // Seeds the position from the new song, so a backward jump is not measured against
                // the previous song.
                lastPositionMs = native.positionMs()
                wasPlaying = false
            }

            val nativePlaying = native.isPlaying()
            val countInRemainingMs = native.countInRemainingMs()
            val positionMs = native.positionMs()
            // Cues fire only during audible playback, not during a count-in and not at negative
            // positions.
            if (nativePlaying && countInRemainingMs <= 0L && positionMs >= 0L) {
                // Searches from the last section, so later sections win where ranges overlap. A
                // position past every section's end falls back to the last section that has
                // started.
                val section = current.sections
                    .asReversed()
                    .firstOrNull { positionMs >= it.startMs && positionMs < it.endMs }
                    ?: current.sections.asReversed().firstOrNull { positionMs >= it.startMs }
                if (section != null) {
                    // A cue fires when playback moves from one known section to another. It also
                    // fires when playback starts within 90 ms of a section's start. A backward
                    // jump of more than 120 ms that lands within 90 ms of the same section's start
                    // fires too; for example, a loop from 9000 back to 2030 with start 2000.
                    // Finally, the first section seen fires if playback is within its window.
                    val enteredDifferentSection = lastSectionId != null && section.id != lastSectionId
                    val startedInsideSection = !wasPlaying && positionMs <= section.startMs + ENTRY_WINDOW_MS && section.startMs <= positionMs
                    val wrappedInsideSection = section.id == lastSectionId &&
                        positionMs + BACKWARD_WRAP_TOLERANCE_MS < lastPositionMs &&
                        positionMs <= section.startMs + ENTRY_WINDOW_MS
                    val firstPlayableSection = lastSectionId == null &&
                        positionMs <= section.startMs + ENTRY_WINDOW_MS

                    if (enteredDifferentSection || startedInsideSection || wrappedInsideSection || firstPlayableSection) {
                        trigger(song.id, section.id, section.name, positionMs)
                    }
                    lastSectionId = section.id
                } else {
                    lastSectionId = null
                }
                lastPositionMs = positionMs
                wasPlaying = true
                sleep(ACTIVE_SLEEP_MS)
            } else {
                // A count-in clears the last section, so the first section reached afterwards goes
                // through the first-section rule.
                if (countInRemainingMs > 0L) lastSectionId = null
                lastPositionMs = positionMs
                wasPlaying = nativePlaying
                sleep(if (nativePlaying) ACTIVE_SLEEP_MS else IDLE_SLEEP_MS)
            }
        }
    }

    private fun trigger(songId: String, sectionId: String, sectionName: String, positionMs: Long) {
        // Sends only the enabled cues for this section, in store order.
        val cues = store.cuesForSong(songId)
            .filter { it.sectionId == sectionId && it.enabled }
        if (cues.isEmpty()) return

        // When the output is disconnected, the cues are dropped with a log entry and are not
        // queued for later.
        val connected = devices.send.value.connectionState == MidiConnectionState.CONNECTED
        if (!connected) {
            RallaViaDebugLog.state("MIDI", "TIMELINE_CUE_SKIPPED section=$sectionName reason=output_disconnected cues=${cues.size}")
            return
        }
        cues.forEach { cue ->
            val sent = devices.send(cue.toMidiBytes())
            if (sent) {
                RallaViaDebugLog.action("MIDI", "TIMELINE_CUE_TRIGGER song=$songId section=$sectionName positionMs=$positionMs cue=${cue.label()}")
            }
        }
    }

    private fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Woken by close(); the loop re-checks the closed flag.
        }
    }

    private companion object {
        /**
         * Polls every 24 ms when idle and every 4 ms while playing, well inside the 90 ms entry
         * window.
         */
        const val IDLE_SLEEP_MS = 24L
        const val ACTIVE_SLEEP_MS = 4L
        const val ENTRY_WINDOW_MS = 90L
        const val BACKWARD_WRAP_TOLERANCE_MS = 120L
    }
}

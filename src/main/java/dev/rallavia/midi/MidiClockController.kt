/*
 * Drives MIDI clock output from one background thread that starts in the constructor and polls
 * several inputs on every loop: its own settings, the send connection state, whether the native
 * engine is playing, and the audio engine's tempo. When all of them allow it, the thread sends
 * Start or Continue once and then clock pulses at 24 per quarter note. It sends Stop when any
 * condition lapses. The setters write settings into the shared state flow and to a JSON file, and
 * the thread publishes running status, tempo and pulse count back into that flow.
 */
package dev.rallavia.midi

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.audio.NativeAudioEngine
import dev.rallavia.debug.RallaViaDebugLog
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.LockSupport
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import org.json.JSONObject

class MidiClockController(
    filesDir: File,
    private val devices: MidiDeviceManager,
    private val audio: AudioEngineController,
    private val native: NativeAudioEngine,
) {
    /**
     * Only the enabled and transport flags are stored here.
     */
    private val settingsFile = File(filesDir, "midi/clock-v1.json")
    /**
     * Declared before the thread field so it is initialised before the clock thread first reads
     * it. Running, tempo and pulse count always start at their defaults.
     */
    private val _state = MutableStateFlow(readSettings())
    val state: StateFlow<MidiClockState> = _state.asStateFlow()
    /**
     * Volatile so the clock thread sees close() on its next loop check.
     */
    @Volatile
    private var closed = false
    /**
     * Starts as soon as the controller is built. As a daemon thread, it does not hold the process
     * open.
     */
    private val thread = Thread({ runClock() }, "RallaVia-MIDI-Clock").apply {
        isDaemon = true
        start()
    }

    /**
     * The clock thread picks up the new flag on its next pass; no restart is needed.
     */
    fun setEnabled(enabled: Boolean) {
        val next = _state.updateAndGet { it.copy(enabled = enabled) }
        writeSettings(next)
        RallaViaDebugLog.action("MIDI", "CLOCK_ENABLED enabled=$enabled")
    }

    fun setTransportMessagesEnabled(enabled: Boolean) {
        val next = _state.updateAndGet { it.copy(transportMessagesEnabled = enabled) }
        writeSettings(next)
        RallaViaDebugLog.action("MIDI", "CLOCK_TRANSPORT enabled=$enabled")
    }

    /**
     * The interrupt cuts short an idle sleep or park so the loop exits promptly.
     */
    fun close() {
        closed = true
        thread.interrupt()
    }

    private fun runClock() {
        // Failure to raise priority is ignored and the clock still runs.
        runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) }
        var active = false
        var nextTickNanos = 0L
        var activeBpm = 0.0
        var pulses = _state.value.pulsesSent
        while (!closed) {
            val config = _state.value
            val audioState = audio.state.value
            val connected = devices.send.value.connectionState == MidiConnectionState.CONNECTED
            // Null when the tempo is absent or outside 20 to 400 BPM, which keeps the clock idle.
            val bpm = audioState.effectiveBpm
                ?.takeIf { MidiClockMath.isSupportedBpm(it) }
            val shouldRun = config.enabled &&
                connected &&
                native.isPlaying() &&
                bpm != null
            if (!shouldRun) {
                if (active) {
                    // Stop is sent only if the clock had actually started and the link is still
                    // connected.
                    if (config.transportMessagesEnabled && connected) {
                        devices.send(byteArrayOf(MIDI_STOP.toByte()), dropWhenBusy = false)
                    }
                    RallaViaDebugLog.state("MIDI", "CLOCK_STOP pulses=$pulses")
                }
                active = false
                nextTickNanos = 0L
                activeBpm = 0.0
                // Skips the flow update when it already shows idle, so the 12 ms idle loop does
                // not rewrite the state each pass.
                if (config.running || config.effectiveBpm != null) {
                    _state.update { it.copy(
                        running = false,
                        effectiveBpm = null,
                        pulsesSent = pulses,
                    ) }
                }
                sleepIdle()
                continue
            }
            val intervalNanos = MidiClockMath.intervalNanos(bpm)
            val now = System.nanoTime()
            // Start is chosen when playback is within 120 ms of zero, otherwise Continue. Because
            // nextTickNanos is set to now, the first pulse fires on this same pass.
            if (!active) {
                if (config.transportMessagesEnabled) {
                    val positionMs = native.positionMs()
                    val start = positionMs <= START_POSITION_TOLERANCE_MS
                    devices.send(byteArrayOf((if (start) MIDI_START else MIDI_CONTINUE).toByte()), dropWhenBusy = false)
                    RallaViaDebugLog.action(
                        "MIDI",
                        "CLOCK_TRANSPORT_TX message=${if (start) "START" else "CONTINUE"} positionMs=$positionMs",
                    )
                }
                active = true
                activeBpm = bpm
                nextTickNanos = now
                RallaViaDebugLog.state("MIDI", "CLOCK_START bpm=${String.format(Locale.ROOT, "%.2f", bpm)}")
            } else if (abs(bpm - activeBpm) >= BPM_RESCHEDULE_THRESHOLD) {
                activeBpm = bpm
                nextTickNanos = now
                RallaViaDebugLog.state("MIDI", "CLOCK_TEMPO bpm=${String.format(Locale.ROOT, "%.2f", bpm)}")
            }
            val remaining = nextTickNanos - now
            if (remaining > 0L) {
                // Park until shortly before the tick, then yield-spin for precise timing.
                if (remaining > SPIN_WINDOW_NANOS) {
                    // Parking is capped at 2 ms so that settings, connection and tempo are
                    // rechecked at least that often while waiting.
                    LockSupport.parkNanos((remaining - SPIN_WINDOW_NANOS).coerceAtMost(MAX_PARK_NANOS))
                } else {
                    Thread.yield()
                }
                continue
            }
            // Only pulses the device accepts are counted. The flow is updated once per 24 pulses,
            // which at 120 BPM is every 0.5 s.
            if (devices.send(byteArrayOf(MIDI_CLOCK.toByte()), dropWhenBusy = false)) {
                pulses += 1L
                if (pulses % MidiClockMath.PPQN.toLong() == 0L) {
                    _state.update { it.copy(
                        running = true,
                        effectiveBpm = bpm,
                        pulsesSent = pulses,
                    ) }
                }
            }
            // Advancing from the scheduled time rather than from now keeps per-tick jitter from
            // accumulating.
            nextTickNanos += intervalNanos
            // Resynchronise instead of bursting when too far behind schedule.
            if (now - nextTickNanos > intervalNanos * MAX_MISSED_INTERVALS) {
                nextTickNanos = now + intervalNanos
            }
        }
    }

    private fun sleepIdle() {
        // An interrupt is swallowed here; the loop then sees the closed flag.
        try { Thread.sleep(IDLE_SLEEP_MS) } catch (_: InterruptedException) {}
    }

    /**
     * A missing or unparseable file yields defaults. A missing key defaults transport to on and
     * enabled to off.
     */
    private fun readSettings(): MidiClockState = runCatching {
        if (!settingsFile.isFile) return@runCatching MidiClockState()
        val root = JSONObject(settingsFile.readText())
        MidiClockState(
            enabled = root.optBoolean("enabled", false),
            transportMessagesEnabled = root.optBoolean("transportMessagesEnabled", true),
        )
    }.getOrElse { MidiClockState() }

    /**
     * Writes to a temporary file, replaces the old file, and falls back to copy-then-delete if the
     * rename fails. Any error is swallowed, leaving the in-memory state unchanged.
     */
    private fun writeSettings(state: MidiClockState) {
        runCatching {
            settingsFile.parentFile?.mkdirs()
            val temporary = File(settingsFile.parentFile, "${settingsFile.name}.tmp")
            temporary.writeText(
                JSONObject()
                    .put("version", 1)
                    .put("enabled", state.enabled)
                    .put("transportMessagesEnabled", state.transportMessagesEnabled)
                    .toString(2),
            )
            if (settingsFile.exists()) settingsFile.delete()
            if (!temporary.renameTo(settingsFile)) temporary.copyTo(settingsFile, overwrite = true).also { temporary.delete() }
        }
    }

    private companion object {
        /**
         * Single-byte MIDI real-time status messages: clock, start, continue, stop.
         */
        const val MIDI_CLOCK = 0xF8
        const val MIDI_START = 0xFA
        const val MIDI_CONTINUE = 0xFB
        const val MIDI_STOP = 0xFC
        const val BPM_RESCHEDULE_THRESHOLD = 0.01
        const val IDLE_SLEEP_MS = 12L
        const val SPIN_WINDOW_NANOS = 250_000L
        const val MAX_PARK_NANOS = 2_000_000L
        const val MAX_MISSED_INTERVALS = 4L
        const val START_POSITION_TOLERANCE_MS = 120L
    }
}

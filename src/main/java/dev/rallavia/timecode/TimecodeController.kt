/*
 * Keeps a timecode (LTC) output engine in step with the audio player's transport for the song that
 * is currently loaded. One coroutine collects player state, which covers song changes,
 * output-device and channel changes, and a stop-all while muted. A second collects per-song
 * settings from the store, and a polling loop sends the position, tempo and a jump flag to the
 * timecode engine every 10 ms. Each method that changes the tracking fields holds the controller's
 * lock, and the results are published as one State flow along with engine diagnostics. Closing
 * stops all coroutines before the engine is closed.
 */
package dev.rallavia.timecode

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.audio.EngineState
import dev.rallavia.audio.NativeAudioEngine
import dev.rallavia.debug.RallaViaDebugLog
import java.io.Closeable
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TimecodeController(
    private val store: TimecodeStore,
    private val engine: TimecodeAudioEngine,
    private val audio: AudioEngineController,
    private val native: NativeAudioEngine,
) : Closeable {
    /**
     * A SupervisorJob keeps a failure in one collector or in the sync loop from cancelling the
     * others, and close cancels and joins this job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    data class State(
        val songId: String? = null,
        val settings: TimecodeSettings = TimecodeSettings(),
        val outputChannelCount: Int = 2,
        val routeAvailable: Boolean = true,
        val emitting: Boolean = false,
        val lastError: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * This is volatile because both collectors read it outside the lock to decide whether to
     * switch songs or apply settings.
     */
    @Volatile
    private var activeSongId: String? = null
    /**
     * Null means there is no baseline, so the next sync reports a discontinuity.
     */
    private var lastPositionMs: Long? = null
    /**
     * Zero means there was no earlier tick, so the next sync takes the elapsed real time as 0.
     */
    private var lastSyncRealtimeMs = 0L
    private var lastPlaying = false
    private var lastDiagnosticsPublishMs = 0L
    /**
     * These reset values make the next configureNative check reapply, unless the player reports
     * exactly these values.
     */
    private var lastOutputDeviceId = Int.MIN_VALUE
    private var lastRequestedChannels = -1

    init {
        scope.launch {
            audio.state.collect { player ->
                val songId = player.song?.id
                // The song switch runs first, so the checks below see the reset tracking fields
                // for the new song.
                if (songId != activeSongId) switchSong(songId)
                // A stop-all with the master muted disarms an armed timecode session.
                if (
                    player.engineState == EngineState.STOPPING &&
                    player.masterVolume <= 0.0001f &&
                    _state.value.settings.safetyArmed
                ) {
                    RallaViaDebugLog.action("TIMECODE", "STOP_ALL_DISARM song=${songId ?: "none"}")
                    disarm()
                } else if (songId != null) {
                    // A null selected device never counts as a change here, even though
                    // configureNative falls back to the native engine's device.
                    val outputChanged = player.selectedOutputDeviceId?.let { it != lastOutputDeviceId } == true
                    val channelsChanged = player.requestedOutputChannels != lastRequestedChannels
                    if (outputChanged || channelsChanged) {
                        configureNative(forceReapply = false)
                    }
                }
            }
        }

        scope.launch {
            store.settingsBySong.collect { map ->
                val songId = activeSongId ?: return@collect
                val current = map[songId] ?: return@collect
                _state.update { it.copy(settings = current) }
                // This is forced because the settings changed even if the route did not.
                configureNative(forceReapply = true)
            }
        }

        scope.launch {
            while (true) {
                delay(SYNC_INTERVAL_MS)
                syncTransport()
            }
        }
    }

    @Synchronized
    fun arm(armed: Boolean) {
        val songId = activeSongId ?: return
        // The store returns the song's settings with the new arm flag, and that becomes the
        // published state.
        val current = store.publishLiveArm(songId, armed)
        _state.value = _state.value.copy(settings = current, lastError = null)
        configureNative(forceReapply = true)
        RallaViaDebugLog.action("TIMECODE", "SESSION_ARM song=$songId armed=$armed")
    }

    @Synchronized
    fun save(settings: TimecodeSettings) {
        val songId = activeSongId ?: return
        // The engine is disarmed before storing, and the settings are saved with safetyArmed
        // cleared, so saving never leaves a song armed.
        engine.disarm()
        store.publishLiveArm(songId, false)
        store.save(songId, settings.copy(safetyArmed = false))
        _state.value = _state.value.copy(
            settings = store.settingsForSong(songId),
            emitting = false,
        )
        // Clearing the baseline makes the next tick that can emit start with a discontinuity.
        lastPlaying = false
        lastPositionMs = null
        lastDiagnosticsPublishMs = 0L
        RallaViaDebugLog.action("TIMECODE", "SETTINGS_CHANGED_DISARM song=$songId")
    }

    @Synchronized
    fun disarm() {
        // Unlike arm, this does not reconfigure the engine; it only disarms it and clears the
        // published flags.
        activeSongId?.let { store.publishLiveArm(it, false) }
        engine.disarm()
        val settings = _state.value.settings
        _state.value = _state.value.copy(
            settings = settings.copy(safetyArmed = false),
            emitting = false,
            lastError = null,
        )
        lastPlaying = false
        lastPositionMs = null
        lastDiagnosticsPublishMs = 0L
    }

    @Synchronized
    private fun switchSong(songId: String?) {
        // Every song in the store is disarmed, not only the old one, so a new song always starts
        // unarmed.
        store.disarmAll()
        engine.disarm()
        activeSongId = songId
        lastPlaying = false
        lastPositionMs = null
        lastSyncRealtimeMs = 0L
        lastDiagnosticsPublishMs = 0L
        lastOutputDeviceId = Int.MIN_VALUE
        lastRequestedChannels = -1
        if (songId == null) {
            _state.value = State()
        } else {
            // The loaded settings are shown with safetyArmed off, whatever the store holds.
            val settings = store.ensureLoaded(songId).copy(safetyArmed = false)
            _state.value = State(songId = songId, settings = settings)
            configureNative(forceReapply = true)
            RallaViaDebugLog.state("TIMECODE", "SONG_LOADED song=$songId armed=false fps=${settings.frameRate}")
        }
    }

    // One caller at a time reads the settings and applies them, so a reading taken before an arm can't be applied
    // after it.
    @Synchronized
    private fun configureNative(forceReapply: Boolean) {
        val songId = activeSongId ?: return
        val settings = store.settingsForSong(songId)
        val playerState = audio.state.value
        val outputDeviceId = playerState.selectedOutputDeviceId
            ?: native.diagnostics().outputDeviceId
            ?: -1
        val requestedChannels = playerState.requestedOutputChannels
        // Example: if the device is still 3 and the channels are still 2 from the last call, an
        // unforced call returns without touching the engine.
        if (!forceReapply && outputDeviceId == lastOutputDeviceId && requestedChannels == lastRequestedChannels) return
        lastOutputDeviceId = outputDeviceId
        lastRequestedChannels = requestedChannels
        val ok = engine.configure(settings, outputDeviceId, requestedChannels)
        publishDiagnostics(settings, syncOk = ok, force = true)
    }

    @Synchronized
    private fun syncTransport() {
        val songId = activeSongId ?: return
        val settings = store.settingsForSong(songId)
        val playerState = audio.state.value
        // Tempo is clamped, so a ratio of 2.0 is sent as 1.5 and 0.5 is sent as 0.75.
        val tempo = playerState.tempoRatio.coerceIn(0.75f, 1.5f)
        if (!settings.canEmit) {
            // When emission is not allowed, the engine gets a single stop, flagged as a jump, only
            // if it was last told it was playing.
            if (lastPlaying) engine.syncPlayback(false, native.positionMs(), tempo, true)
            lastPlaying = false
            lastPositionMs = null
            publishDiagnostics(settings)
            return
        }

        val songPlaying = playerState.song?.id == songId &&
            playerState.isPlaying &&
            !playerState.isCountingIn
        val positionMs = native.positionMs()
        // A monotonic clock in milliseconds, so changes to the wall clock cannot create false
        // jumps.
        val nowMs = System.nanoTime() / 1_000_000L
        val previous = lastPositionMs
        val previousRealtime = lastSyncRealtimeMs
        val elapsedRealMs = if (previousRealtime > 0L) {
            (nowMs - lastSyncRealtimeMs).coerceAtLeast(0L)
        } else {
            0L
        }
        // A jump is assumed when the transport position drifts too far from the tempo-scaled wall clock.
        val expectedDelta = elapsedRealMs.toDouble() * tempo
        val actualDelta = previous?.let { (positionMs - it).toDouble() } ?: 0.0
        val discontinuity = songPlaying != lastPlaying ||
            previous == null ||
            (songPlaying && abs(actualDelta - expectedDelta) > DISCONTINUITY_THRESHOLD_MS)
        // The baseline is updated after the call whatever it returns, so a failed sync is judged
        // against the new position next tick.
        val syncOk = engine.syncPlayback(songPlaying, positionMs, tempo, discontinuity)
        lastPlaying = songPlaying
        lastPositionMs = positionMs
        lastSyncRealtimeMs = nowMs
        publishDiagnostics(settings, syncOk = syncOk, force = discontinuity)
    }

    private fun publishDiagnostics(
        settings: TimecodeSettings,
        syncOk: Boolean = true,
        force: Boolean = false,
    ) {
        val nowMs = System.nanoTime() / 1_000_000L
        // Publishing is throttled to once per 100 ms unless forced or the sync failed, so the 10
        // ms loop does not flood the flow.
        if (!force && syncOk && nowMs - lastDiagnosticsPublishMs < DIAGNOSTICS_INTERVAL_MS) return
        lastDiagnosticsPublishMs = nowMs
        val diagnostics = engine.diagnostics()
        // A sync failure is reported first, then a missing route while emission is allowed, then
        // any other engine error.
        val error = when {
            !syncOk -> diagnostics.lastError.ifBlank { "LTC transport synchronization failed." }
            settings.canEmit && !diagnostics.routeAvailable ->
                "The selected LTC lane is not available on the current output. LTC is muted for safety."
            diagnostics.lastError.isNotBlank() -> diagnostics.lastError
            else -> null
        }
        // An atomic update: the settings collector copies the state outside the lock, and a plain copy could undo its write
        _state.update {
            it.copy(
                settings = settings,
                outputChannelCount = diagnostics.outputChannelCount,
                routeAvailable = diagnostics.routeAvailable,
                emitting = diagnostics.emitting,
                lastError = error,
            )
        }
    }

    override fun close() {
        // The scope is cancelled and joined first so no tick or settings change, new or in flight, reaches a
        // closed engine.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        // By this point no coroutine can call the engine any more.
        engine.close()
    }

    private companion object {
        /**
         * The sync period also caps how often the jump check runs, which is 100 times a second.
         */
        const val SYNC_INTERVAL_MS = 10L
        /**
         * This is the largest drift in milliseconds between the transport and the scaled clock
         * that is still not treated as a jump.
         */
        const val DISCONTINUITY_THRESHOLD_MS = 70.0
        const val DIAGNOSTICS_INTERVAL_MS = 100L
    }
}

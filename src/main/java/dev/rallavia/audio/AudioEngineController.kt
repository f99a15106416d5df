package dev.rallavia.audio

import dev.rallavia.data.LibraryRepository
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.OutputBus
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongBundle
import dev.rallavia.model.SongEntity
import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackEntity
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The transport and mixer over the native engine. The engine owns the clock; this polls it into
 * [state], keeps the current section, and jumps at a section's end to the queued one or back to
 * the start of a looped one. Commands and the poll share one lock, so a poll never publishes a
 * reading taken before a command as if it came after.
 */
class AudioEngineController(
    internal val repository: LibraryRepository,
    internal val native: NativeAudioEngine,
) : Closeable {
    internal val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var unplayed: SongBundle? = null
    private var preloaded: SongBundle? = null

    var clickSubdivision: ClickSubdivision
        get() = _state.value.clickSubdivision
        set(value) = _state.update { it.copy(clickSubdivision = value) }
    var clickRoute: StereoRoute
        get() = _state.value.clickRoute
        set(value) = _state.update { it.copy(clickRoute = value) }
    var countInBars: Int
        get() = _state.value.countInBars
        set(value) = _state.update { it.copy(countInBars = value.coerceAtLeast(0)) }

    init {
        scope.launch {
            while (true) {
                delay(POLL_MS)
                poll()
            }
        }
    }

    suspend fun loadSong(songId: String, initialPositionMs: Long = 0L) {
        _state.update { it.copy(engineState = EngineState.LOADING, errorMessage = null) }
        val bundle = loadSongBundle(songId)
        val loaded = bundle != null && synchronized(this) {
            loadSongIntoEngine(bundle, beatsPerBar(bundle.song)).also { ok -> if (ok) publish(bundle, playing = false) }
        }
        if (bundle == null || !loaded) {
            val error = if (bundle == null) "Song $songId not found" else native.diagnostics().lastError
            RallaViaDebugLog.error("AUDIO", "LOAD failed song=$songId error=$error")
            _state.update { it.copy(engineState = EngineState.ERROR, errorMessage = error) }
            return
        }
        unplayed = bundle
        preloaded = null
        seekTo(initialPositionMs)
        RallaViaDebugLog.state("AUDIO", "LOADED song=$songId tracks=${bundle.tracks.size}")
        if (_state.value.autoStart) play()
    }

    /** Picks up section edits of the loaded song. */
    suspend fun refreshSections() {
        val songId = _state.value.song?.id ?: return
        val sections = repository.getSongBundle(songId)?.sections ?: return
        _state.update { if (it.song?.id == songId) it.copy(sections = sections) else it }
    }

    /** Setlist live: opens the next song beside the playing one. */
    suspend fun preloadSong(songId: String): Boolean {
        val bundle = preloadSongBundle(songId) ?: return false
        if (!preloadSongIntoEngine(bundle, beatsPerBar(bundle.song))) return false
        preloaded = bundle
        _state.update { it.copy(preloadedSongId = songId) }
        return true
    }

    /** Setlist live: the preloaded song takes over with a crossfade, at the current master volume. */
    suspend fun crossfadeToPreloaded(crossfadeMs: Int): Boolean {
        val next = synchronized(this) {
            val next = preloaded?.takeIf { promotePreloaded(crossfadeMs, _state.value) } ?: return false
            preloaded = null
            unplayed = null
            publish(next, playing = true)
            _state.update { it.copy(crossfadeInProgress = true) }
            next
        }
        markBundlePlayed(next)
        delay(crossfadeMs.toLong())
        _state.update { it.copy(crossfadeInProgress = false) }
        return true
    }

    fun unloadForLibraryRestore() = synchronized(this) {
        native.unload()
        unplayed = null
        preloaded = null
        resetPlayerState()
        _state.update {
            it.copy(
                song = null, tracks = emptyList(), sections = emptyList(), durationMs = 0L, engineState = EngineState.IDLE,
                isPlaying = false, isCountingIn = false, currentSection = null, queuedSectionId = null,
                loopSectionId = null, preloadedSongId = null, effectiveBpm = null,
            )
        }
    }

    @Synchronized
    fun play() {
        if (_state.value.song == null) return
        // A start from stop counts in at the playhead unless a section jump already armed one.
        if (_state.value.engineState == EngineState.READY && countInBars > 0 && native.countInRemainingMs() <= 0L) {
            native.prepareCountIn(native.positionMs(), countInBars)
        }
        if (!native.play()) return
        _state.update { it.copy(engineState = EngineState.PLAYING, isPlaying = true, isCountingIn = native.countInRemainingMs() > 0L) }
        unplayed?.let { bundle ->
            unplayed = null
            scope.launch { markBundlePlayed(bundle) }
        }
        poll()
    }

    @Synchronized
    fun pause() {
        if (!_state.value.isPlaying) return
        native.pause()
        _state.update { it.copy(engineState = EngineState.PAUSED, isPlaying = false) }
        poll()
    }

    @Synchronized
    fun stop() {
        native.stop()
        // One state for the stop, READY at 0: "not playing" at the old position reads as a pause
        _state.update {
            it.copy(
                isPlaying = false, isCountingIn = false, queuedSectionId = null, loopSectionId = null,
                engineState = EngineState.READY, positionMs = 0L,
            )
        }
        resetPlayerState()
        poll()
    }

    /**
     * Stops with the master pulled to silence first; the state rests in STOPPING with the master
     * at 0 (what the timecode disarm waits for) before it returns to READY at the old level.
     */
    @Synchronized
    fun stopAll() {
        val master = _state.value.masterVolume
        native.stop()
        _state.update {
            it.copy(
                engineState = EngineState.STOPPING, masterVolume = 0f, isPlaying = false, isCountingIn = false,
                queuedSectionId = null, loopSectionId = null,
            )
        }
        scope.launch {
            delay(STOP_ALL_SETTLE_MS)
            synchronized(this@AudioEngineController) {
                resetPlayerState()
                _state.update { it.copy(masterVolume = master) }
                poll()
            }
        }
    }

    @Synchronized
    fun seekTo(positionMs: Long) {
        seekWithinDuration(positionMs, _state.value.durationMs)
        poll()
    }

    /** While playing the section is queued for the end of the current one; otherwise the playhead jumps there. */
    @Synchronized
    fun queueOrJumpSection(section: SectionEntity) {
        val current = _state.value
        if (current.song == null) return
        if (current.isPlaying && !current.isCountingIn) {
            _state.update { it.copy(queuedSectionId = section.id) }
        } else if (countInBars > 0 && prepareCountIn(section, countInBars)) {
            _state.update { it.copy(pendingSectionId = section.id, pendingSeekMs = section.startMs) }
        } else {
            seekToSectionStart(section)
        }
        poll()
    }

    fun toggleCurrentSectionLoop() =
        _state.update { it.copy(loopSectionId = if (it.loopSectionId != null) null else it.currentSection?.id) }

    fun setTrackVolume(index: Int, volume: Float) = updateTrack(index) { it.copy(volume = volume) }
    fun setTrackPan(index: Int, pan: Float) = updateTrack(index) { it.copy(pan = pan) }
    fun setTrackMute(index: Int, muted: Boolean) = updateTrack(index) { it.copy(muted = muted) }
    fun setTrackSolo(index: Int, solo: Boolean) = updateTrack(index) { it.copy(solo = solo) }
    fun setTrackOutputRoute(index: Int, route: StereoRoute) = updateTrack(index) { it.copy(outputRoute = route.name) }
    fun setTrackOutputBus(index: Int, bus: OutputBus) = updateTrack(index) { it.copy(outputBus = bus.nativeCode) }
    fun setMasterVolume(volume: Float) = _state.update { it.copy(masterVolume = volume.coerceAtMost(it.volumeLimit)) }
    fun setVolumeLimit(limit: Float) = _state.update { it.copy(volumeLimit = limit, masterVolume = it.masterVolume.coerceAtMost(limit)) }
    fun setAutoStart(enabled: Boolean) = _state.update { it.copy(autoStart = enabled) }
    fun setClickEnabled(enabled: Boolean) = _state.update { it.copy(clickEnabled = enabled) }
    fun setGuideEnabled(enabled: Boolean) = _state.update { it.copy(guideEnabled = enabled) }
    fun setClickVolume(volume: Float) = _state.update { it.copy(clickVolume = volume) }
    fun setClickBus(bus: OutputBus) = _state.update { it.copy(clickBus = bus) }
    fun setPitchSemitones(semitones: Float) = _state.update { it.copy(pitchSemitones = semitones) }

    @Synchronized
    fun setTempoRatio(ratio: Float) {
        native.setTempoRatio(ratio)
        _state.update { it.copy(tempoRatio = ratio, effectiveBpm = it.song?.bpm?.times(ratio)) }
    }

    /** deviceId -1 is the system default output; the engine reports how many channels it opened. */
    fun setOutputDevice(deviceId: Int, channels: Int) {
        val opened = native.setOutputDevice(deviceId, channels)
        _state.update {
            it.copy(selectedOutputDeviceId = deviceId.takeIf { id -> id >= 0 }, requestedOutputChannels = channels, outputChannelCount = opened)
        }
    }

    override fun close() = scope.cancel()

    /** Sends the engine's test tone to one output channel (0-based); false when the output lacks it. */
    fun testOutputChannel(channel: Int): Boolean = native.playTestTone(channel)

    private fun updateTrack(index: Int, change: (TrackEntity) -> TrackEntity) = _state.update { current ->
        if (index !in current.tracks.indices) current
        else current.copy(tracks = current.tracks.toMutableList().also { it[index] = change(it[index]) })
    }

    private fun publish(bundle: SongBundle, playing: Boolean) = _state.update {
        it.copy(
            song = bundle.song, tracks = bundle.tracks, sections = bundle.sections,
            durationMs = bundle.song.durationMs.takeIf { ms -> ms > 0L } ?: bundle.tracks.maxOfOrNull { t -> t.durationMs } ?: 0L,
            engineState = if (playing) EngineState.PLAYING else EngineState.READY, isPlaying = playing, positionMs = 0L,
            isCountingIn = false, countInState = null, pendingSeekMs = null, pendingSectionId = null, currentSection = null,
            queuedSectionId = null, loopSectionId = null, preloadedSongId = null,
            effectiveBpm = bundle.song.bpm?.times(it.tempoRatio), errorMessage = null,
        )
    }

    @Synchronized
    private fun poll() {
        val before = _state.value
        if (before.song == null) return
        var position = native.positionMs()
        val remaining = native.countInRemainingMs()
        val playing = native.isPlaying()
        val leaving = before.currentSection
        val queued = before.sections.firstOrNull { it.id == before.queuedSectionId }
        // At the end of the section in play, the queued section wins over a loop of this one.
        val jump = if (playing && remaining <= 0L && leaving != null && position >= leaving.endMs) {
            queued ?: leaving.takeIf { it.id == before.loopSectionId }
        } else {
            null
        }
        if (jump != null) {
            seekToSectionStart(jump)
            position = jump.startMs
        }
        val section = before.sections.lastOrNull { position >= it.startMs && position < it.endMs }
        _state.update {
            it.copy(
                positionMs = position,
                isPlaying = playing,
                // The engine stops on its own only at the end of the song.
                engineState = if (playing) EngineState.PLAYING else if (it.isPlaying) EngineState.READY else it.engineState,
                // An armed count-in waits for play; it only counts while the transport runs.
                isCountingIn = playing && remaining > 0L,
                countInState = if (remaining > 0L) CountInState(it.countInBars, remaining) else null,
                countInStartedAtMs = if (!playing || remaining <= 0L) 0L else it.countInStartedAtMs.takeIf { ms -> ms > 0L } ?: System.currentTimeMillis(),
                pendingSeekMs = it.pendingSeekMs.takeIf { remaining > 0L },
                pendingSectionId = it.pendingSectionId.takeIf { remaining > 0L },
                currentSection = section,
                queuedSectionId = it.queuedSectionId.takeIf { id -> jump == null || jump.id != id },
                loopSectionId = it.loopSectionId.takeIf { id -> jump == null || jump.id == id },
            )
        }
    }

    private fun beatsPerBar(song: SongEntity): Int =
        song.timeSignature.substringBefore('/').trim().toIntOrNull()?.takeIf { it > 0 } ?: 4

    private companion object {
        const val POLL_MS = 25L
        const val STOP_ALL_SETTLE_MS = 150L
    }
}

/*
 * Runs stored automation for whichever song the player has loaded, keeping that song's runtime
 * state under one lock. Three coroutines started in init drive it: player-state changes detect
 * song switches and section entries, store updates swap in edited programs, and a fixed-interval
 * poll fires timeline events between the last and current native position. Section, timeline and
 * arrangement-node triggers all go through dispatch, which filters events against manual
 * overrides, applies them through the audio controller and republishes State. close cancels all
 * three loops.
 */
package dev.rallavia.automation

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.audio.EngineState
import dev.rallavia.audio.NativeAudioEngine
import dev.rallavia.audio.PlayerState
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.OutputBus

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AutomationController(
    private val store: AutomationStore,
    private val audio: AudioEngineController,
    private val native: NativeAudioEngine
) : Closeable {
    /**
     * publishState always writes enabled as true, and eventCount counts only events whose own
     * enabled flag is set.
     */
    data class State(
        val songId: String? = null,
        val eventCount: Int = 0,
        val enabled: Boolean = true,
        val lastEventId: String? = null,
        val manualOverrides: Int = 0,
        val lastError: String? = null
    )

    /**
     * SupervisorJob keeps a failure in one of the three loops from cancelling the other two.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards every mutable runtime field below, which the three coroutines and external callers
     * reach from different threads.
     */
    private val runtimeLock = Any()
    private var songId: String? = null
    private var program = AutomationProgram()
    /**
     * -1 means no position has been recorded yet, and it is passed as-is to the planner as the
     * start of the next window.
     */
    private var lastTimelinePositionMs: Long = -1L
    private var lastSectionId: String? = null
    private var wasActivelyPlaying: Boolean = false
    /**
     * A set, so overriding the same type and target twice counts once.
     */
    private val manualOverrides = mutableSetOf<AutomationTargetKey>()

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        scope.launch {
            audio.state.collect { player ->
                onPlayerState(player)
            }
        }
        scope.launch {
            store.programs.collect { programs ->
                val activeSong = synchronized(runtimeLock) { songId ?: return@collect }
                val latest = programs[activeSong] ?: return@collect
                synchronized(runtimeLock) { program = latest }
                publishState()
            }
        }
        scope.launch {
            // The loop ends only when close cancels the scope, at the delay.
            while (true) {
                delay(TIMELINE_POLL_MS)
                processTimelineTick()
            }
        }
    }

    fun noteManualOverride(type: AutomationTargetType, targetId: String? = null) {
        synchronized(runtimeLock) {
            // Overrides are dropped while no song is loaded.
            if (songId == null) return
            manualOverrides += AutomationTargetKey(type, targetId)
        }
        publishState()
    }

    /** Dispatches the automation events attached to the arrangement node that was just entered. */
    fun notifyArrangementNodeEntered(nodeId: String) {
        // The program is read under the lock so a store update cannot swap it mid-planning.
        val events = synchronized(runtimeLock) {
            AutomationRuntimePlanner.arrangementNodeEntryEvents(program, nodeId)
        }
        dispatch(events, source = "ARRANGEMENT_NODE:$nodeId")
    }

    fun clearManualOverrides() {
        synchronized(runtimeLock) { manualOverrides.clear() }
        publishState()
    }

    private suspend fun onPlayerState(player: PlayerState) {
        val currentSong = player.song?.id
        val knownSong = synchronized(runtimeLock) { songId }
        if (currentSong != knownSong) {
            if (currentSong == null) {
                synchronized(runtimeLock) {
                    songId = null
                    program = AutomationProgram()
                    lastTimelinePositionMs = -1L
                    lastSectionId = null
                    wasActivelyPlaying = false
                    manualOverrides.clear()
                }
                publishState()
                return
            }
            // songId is not set until loading finishes, so timeline ticks keep returning early in
            // the meantime.
            val loaded = withContext(Dispatchers.IO) { store.ensureLoaded(currentSong) }
            synchronized(runtimeLock) {
                songId = currentSong
                // An edit saved while the program loaded is in the store, not in [loaded].
                program = store.programs.value[currentSong] ?: loaded
                // Keeping a positive position stops the first tick from firing everything before
                // it. For example, a song loaded at 5000 ms has its next tick plan only the span
                // from 5000 to about 5020.
                lastTimelinePositionMs = player.positionMs.takeIf { it > 0L } ?: -1L
                lastSectionId = null
                wasActivelyPlaying = false
                manualOverrides.clear()
            }
            RallaViaDebugLog.state("AUTOMATION", "PROGRAM_LOADED song=$currentSong events=${loaded.events.size}")
            publishState()
        }
        // Nothing below runs unless the tracked song matches the player's song.
        if (currentSong == null || currentSong != synchronized(runtimeLock) { songId }) return

        // Count-in does not count as playing, so section entry events wait until it ends.
        val activelyPlaying = player.isPlaying && !player.isCountingIn
        if (activelyPlaying) {
            val sectionId = player.currentSection?.id
            val previousSection = synchronized(runtimeLock) { lastSectionId }
            // A null or unchanged section fires nothing, and lastSectionId is set in the same lock
            // as the planning.
            if (sectionId != null && sectionId != previousSection) {
                val sectionEvents = synchronized(runtimeLock) {
                    // Under this policy, clearing before planning lets the new section's events
                    // reach targets the user had overridden.
                    if (program.manualOverridePolicy == AutomationManualOverridePolicy.UNTIL_SECTION_CHANGE) {
                        manualOverrides.clear()
                    }
                    lastSectionId = sectionId
                    AutomationRuntimePlanner.sectionEntryEvents(program, sectionId)
                }
                dispatch(sectionEvents, source = "SECTION:$sectionId")
            }
            synchronized(runtimeLock) { wasActivelyPlaying = true }
        } else {
            // Stopping at the start after real playback forgets the position and section, so
            // replaying from the top fires section and timeline events again; pausing mid-song
            // keeps both. STOPPING is part of a stop, not a pause: the READY at 0 after it still
            // follows real playback.
            val resetAtStart = player.engineState == EngineState.READY && player.positionMs <= 0L
            synchronized(runtimeLock) {
                if (resetAtStart && wasActivelyPlaying) {
                    lastTimelinePositionMs = -1L
                    lastSectionId = null
                }
                if (player.engineState != EngineState.STOPPING) wasActivelyPlaying = false
            }
        }
    }

    private fun processTimelineTick() {
        // Reads the current snapshot instead of suspending, so a tick never waits for a new player
        // state.
        val player = audio.state.value
        val activeSong = player.song?.id ?: return
        if (!player.isPlaying || player.isCountingIn || activeSong != synchronized(runtimeLock) { songId }) return
        // A negative native position is treated as 0.
        val now = native.positionMs().coerceAtLeast(0L)
        val due = synchronized(runtimeLock) {
            val last = lastTimelinePositionMs
            // Playback moved backwards: resync the position without firing events.
            if (last >= 0L && now < last) {
                lastTimelinePositionMs = now
                return
            }
            val due = AutomationRuntimePlanner.timelineEvents(program, last, now)
            // Each tick's window starts where the previous one ended.
            lastTimelinePositionMs = now
            due
        }
        dispatch(due, source = "TIMELINE:$now")
    }

    private fun dispatch(events: List<AutomationEvent>, source: String) {
        if (events.isEmpty()) return
        // Planning and replacing the override set with the planner's remaining overrides happen
        // atomically. Applying the events happens outside the lock.
        val plan = synchronized(runtimeLock) {
            AutomationRuntimePlanner.dispatch(
                events,
                manualOverrides,
                program.manualOverridePolicy
            ).also {
                manualOverrides.clear()
                manualOverrides += it.remainingOverrides
            }
        }
        for (event in plan.events) {
            // One failing event is recorded and logged without stopping the ones after it, and
            // getOrDefault(false) treats it as not applied.
            val applied = runCatching { applyEvent(event) }
                .onFailure { failure ->
                    _state.update { it.copy(lastError = failure.message ?: failure::class.java.simpleName) }
                    RallaViaDebugLog.error("AUTOMATION", "APPLY_FAILED id=${event.id} source=$source", failure)
                }
                .getOrDefault(false)
            if (applied) {
                // A successful event clears any earlier error.
                _state.update { it.copy(lastEventId = event.id, lastError = null) }
                RallaViaDebugLog.action(
                    "AUTOMATION",
                    "APPLY id=${event.id} source=$source target=${event.targetType} targetId=${event.targetId ?: "global"}"
                )
            }
        }
        // Published once per batch, after every event has been tried.
        publishState()
    }

    /**
     * Returns false when a track target cannot be resolved. The caller then neither logs the event
     * nor records its id.
     */
    private fun applyEvent(event: AutomationEvent): Boolean {
        val player = audio.state.value
        when (event.targetType) {
            AutomationTargetType.TRACK_VOLUME -> {
                // Track ids are resolved against the current track list on every event, so the
                // index follows any reordering.
                val index = trackIndex(player, event.targetId) ?: return false
                audio.setTrackVolume(index, event.floatValue)
            }
            AutomationTargetType.TRACK_PAN -> {
                val index = trackIndex(player, event.targetId) ?: return false
                audio.setTrackPan(index, event.floatValue)
            }
            AutomationTargetType.TRACK_MUTE -> {
                val index = trackIndex(player, event.targetId) ?: return false
                audio.setTrackMute(index, event.boolValue)
            }
            AutomationTargetType.TRACK_OUTPUT_BUS -> {
                val index = trackIndex(player, event.targetId) ?: return false
                // The stored integer is converted through OutputBus.fromStorage.
                audio.setTrackOutputBus(index, OutputBus.fromStorage(event.intValue))
            }
            AutomationTargetType.MASTER_VOLUME -> audio.setMasterVolume(event.floatValue)
            AutomationTargetType.CLICK_ENABLED -> audio.setClickEnabled(event.boolValue)
            AutomationTargetType.GUIDE_ENABLED -> audio.setGuideEnabled(event.boolValue)
        }
        return true
    }

    private fun trackIndex(player: PlayerState, targetId: String?): Int? {
        val id = targetId ?: return null
        // For example, with tracks [a, b], "b" gives 1, while "c" gives -1, which becomes null.
        return player.tracks.indexOfFirst { it.id == id }.takeIf { it >= 0 }
    }

    private fun publishState() {
        // Rebuilt from the locked fields so that counts and songId match one consistent moment.
        synchronized(runtimeLock) {
            // lastEventId and lastError are not held under the lock, so they are carried over from
            // the current state in the same atomic update.
            _state.update { current ->
                State(
                    songId = songId,
                    eventCount = program.events.count { it.enabled },
                    enabled = true,
                    lastEventId = current.lastEventId,
                    manualOverrides = manualOverrides.size,
                    lastError = current.lastError
                )
            }
        }
    }

    override fun close() {
        // After this no loop runs again; the controller stops reacting to the player, the store
        // and the timeline.
        scope.cancel()
    }

    private companion object {
        /**
         * Bounds how long after its position a timeline event is noticed, roughly one interval
         * plus processing time.
         */
        const val TIMELINE_POLL_MS = 20L
    }
}

/*
 * Routes inbound MIDI from the device manager either into a one-shot learn capture or into the
 * audio actions bound to matching mappings. startLearn arms capture for the currently connected
 * device and port, and the next capturable message from that exact endpoint is upserted as a
 * mapping, which ends learning. When not learning, each message is matched against the persisted
 * mappings and runs their actions through execute, which calls the callback and then the audio
 * controller. Both collectors run on the main dispatcher, and a disconnect clears the held-CC set
 * and drops any armed learn.
 */
package dev.rallavia.midi

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.debug.RallaViaDebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns MIDI-learn capture and mapped trigger execution.
 */
class MidiLearnController(
    private val devices: MidiDeviceManager,
    private val mappingsStore: MidiMappingStore,
    private val audio: AudioEngineController,
    private val onMappedAction: (MidiAction) -> Unit = {},
) {
    // SupervisorJob keeps a failure in one collector from cancelling the other, and Main.immediate
    // skips redispatch when the code is already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(MidiLearnState())

    /** Learn state for the MIDI mapping surface. */
    val state: StateFlow<MidiLearnState> = _state

    /** Persisted mappings. */
    val mappings: StateFlow<List<MidiMapping>> = mappingsStore.mappings

    /** CC mappings currently held above the fixed switch threshold (no repeat while held). */
    private val activeCcMappings = mutableSetOf<String>()

    init {
        scope.launch {
            devices.events.collect { inbound -> handleInbound(inbound) }
        }
        scope.launch {
            devices.monitor.collect { monitor ->
                if (monitor.connectionState != MidiConnectionState.CONNECTED) {
                    // Emptying the held set on disconnect means that the first high CC value after
                    // a reconnect fires again instead of being treated as still held.
                    activeCcMappings.clear()
                    // Resets only an armed learn, so a captured label or an error already in state
                    // survives a disconnect.
                    if (_state.value.isLearning) _state.value = MidiLearnState()
                }
            }
        }
    }

    /** Begins one-shot capture for [action] on the currently receiving device/port. */
    fun startLearn(action: MidiAction) {
        val monitor = devices.monitor.value
        val stableKey = monitor.deviceStableKey
        val port = monitor.portNumber
        // Both the key and the port are required because handleInbound captures only messages
        // whose endpoint matches them exactly.
        if (monitor.connectionState != MidiConnectionState.CONNECTED || stableKey == null || port == null) {
            _state.value = MidiLearnState(error = "Connect a MIDI receive port before using Learn.")
            return
        }
        _state.value = MidiLearnState(
            learningAction = action,
            deviceStableKey = stableKey,
            portNumber = port,
        )
        RallaViaDebugLog.action("MIDI", "LEARN_START target=$action port=$port")
    }

    /** Cancels an armed Learn target without changing persisted mappings. */
    fun cancelLearn() {
        if (_state.value.isLearning) {
            RallaViaDebugLog.action("MIDI", "LEARN_CANCEL")
        }
        _state.value = MidiLearnState()
    }

    /** Removes the mapping for [action] from the connected device/port pair. */
    fun removeMapping(action: MidiAction) {
        val monitor = devices.monitor.value
        val stableKey = monitor.deviceStableKey ?: return
        val port = monitor.portNumber ?: return
        mappingsStore.remove(stableKey, port, action)
        // Prunes held ids whose mapping is no longer in the store, so the set keeps only live
        // mappings.
        activeCcMappings.removeAll { id ->
            mappingsStore.mappings.value.none { it.id == id }
        }
    }

    /** Exact mapping for the connected endpoint, if one exists. */
    fun mappingForConnected(action: MidiAction): MidiMapping? {
        val monitor = devices.monitor.value
        val stableKey = monitor.deviceStableKey ?: return null
        val port = monitor.portNumber ?: return null
        return mappingsStore.mappings.value.firstOrNull { mapping ->
            mapping.deviceStableKey == stableKey && mapping.portNumber == port && mapping.action == action
        }
    }

    private fun handleInbound(inbound: MidiInboundEvent) {
        val learn = _state.value
        if (learn.isLearning) {
            // While learning, messages from other endpoints are dropped entirely, and they do not
            // trigger mappings either, because the trigger path below is never reached.
            if (learn.deviceStableKey != inbound.deviceStableKey || learn.portNumber != inbound.portNumber) return
            // A message that capture rejects leaves learning armed and waiting for the next
            // message.
            val signature = MidiMessageSignature.capture(inbound.message) ?: return
            val action = learn.learningAction ?: return
            mappingsStore.upsert(
                MidiMapping(
                    deviceStableKey = inbound.deviceStableKey,
                    portNumber = inbound.portNumber,
                    signature = signature,
                    action = action,
                ),
            )
            // Replacing the state with only a label ends learning, so one message creates exactly
            // one mapping.
            _state.value = MidiLearnState(capturedLabel = signature.label())
            RallaViaDebugLog.state("MIDI", "LEARN_CAPTURED target=$action signature=${signature.label()}")
            return
        }

        // More than one mapping can match a single message, and each match runs in stored order.
        val applicable = mappingsStore.mappings.value.filter { mapping ->
            mapping.deviceStableKey == inbound.deviceStableKey &&
                mapping.portNumber == inbound.portNumber &&
                mapping.signature.matches(inbound.message)
        }
        for (mapping in applicable) {
            when (mapping.signature.kind) {
                MidiMessageKind.CONTROL_CHANGE -> {
                    // CC is edge-triggered. A value of 64 or more fires only when the mapping id
                    // first enters the set, and a lower value re-arms it. For example, the values
                    // 0, 100, 120, 30, 90 fire at 100 and at 90. A CC message without data2 is
                    // skipped.
                    val value = inbound.message.data2 ?: continue
                    if (value >= CC_TRIGGER_THRESHOLD) {
                        if (activeCcMappings.add(mapping.id)) {
                            execute(mapping.action)
                            RallaViaDebugLog.action("MIDI", "MAP_TRIGGER action=${mapping.action} signature=${mapping.signature.label()}")
                        }
                    } else {
                        activeCcMappings.remove(mapping.id)
                    }
                }
                else -> {
                    // Non-CC kinds fire on every matching message, with no held suppression.
                    execute(mapping.action)
                    RallaViaDebugLog.action("MIDI", "MAP_TRIGGER action=${mapping.action} signature=${mapping.signature.label()}")
                }
            }
        }
    }

    private fun execute(action: MidiAction) {
        // The callback runs before the audio state snapshot is read.
        onMappedAction(action)
        val state = audio.state.value
        when (action) {
            // Toggles flip the snapshot taken above, that is, the state as it was before this
            // action.
            MidiAction.PLAY_PAUSE -> if (state.isPlaying) audio.pause() else audio.play()
            MidiAction.STOP -> audio.stop()
            MidiAction.STOP_ALL -> audio.stopAll()
            MidiAction.CLICK_TOGGLE -> audio.setClickEnabled(!state.clickEnabled)
            MidiAction.GUIDE_TOGGLE -> audio.setGuideEnabled(!state.guideEnabled)
            MidiAction.LOOP_TOGGLE -> audio.toggleCurrentSectionLoop()
            MidiAction.NEXT_SECTION -> moveSection(1)
            MidiAction.PREVIOUS_SECTION -> moveSection(-1)
        }
    }

    private fun moveSection(direction: Int) {
        val state = audio.state.value
        if (state.sections.isEmpty()) return
        // Next and previous follow sortOrder, not the order of the list.
        val sections = state.sections.sortedBy { it.sortOrder }
        // A queued section takes priority. Otherwise the current section is the one whose
        // half-open range from startMs to endMs contains positionMs, and if none does, index 0 is
        // assumed. For example, with three sections and no current one, a direction of +1 targets
        // index 1.
        val currentId = state.queuedSectionId
            ?: sections.firstOrNull { section ->
                state.positionMs >= section.startMs && state.positionMs < section.endMs
            }?.id
        val current = sections.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        val target = (current + direction).coerceIn(0, sections.lastIndex)
        // At either end the clamped target equals current, so nothing is queued.
        if (target != current) audio.queueOrJumpSection(sections[target])
    }

    private companion object {
        /**
         * Compared against data2, the second data byte of the CC message.
         */
        const val CC_TRIGGER_THRESHOLD = 64
    }
}

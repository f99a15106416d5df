package dev.rallavia.arrangement

import dev.rallavia.audio.AudioEngineController
import dev.rallavia.audio.EngineState
import dev.rallavia.audio.PlayerState
import dev.rallavia.automation.AutomationController
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Plays the section plan through the audio controller: on entering a step's section it queues what
 * follows (the same section while passes remain, else the next step's section), and hands each
 * step entered to automation. Sections off the plan play on as they lie.
 */
class ArrangementController(
    private val audio: AudioEngineController,
    private val automation: AutomationController,
) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(ArrangementRuntimeState())
    val state: StateFlow<ArrangementRuntimeState> = _state.asStateFlow()

    private var lastSectionId: String? = null
    private var lastPositionMs = 0L
    /** The step queued to follow the one in play. */
    private var nextNode: Int? = null

    init {
        scope.launch { audio.state.collect { onPlayer(it) } }
    }

    /** Sets the loaded song's plan; an empty plan leaves playback linear. */
    @Synchronized
    fun setPlan(plan: List<ArrangementPlanEntry>) {
        val player = audio.state.value
        _state.value = ArrangementRuntimeState(player.song?.id, plan.filter { it.repeats >= 0 })
        nextNode = null
        // The section in play joins the new plan at once, so what follows it is queued; its entry
        // has already passed.
        val section = player.currentSection?.takeIf { player.isPlaying && !player.isCountingIn } ?: return
        enter(section.id, notify = false)
    }

    override fun close() = scope.cancel()

    @Synchronized
    private fun onPlayer(player: PlayerState) {
        if (player.song?.id != _state.value.songId) {
            // Another song's plan names other sections.
            _state.value = ArrangementRuntimeState(player.song?.id)
            lastSectionId = null
            nextNode = null
            return
        }
        if (!player.isPlaying || player.isCountingIn) {
            // A stop goes back to the top, where the plan starts over.
            if (player.engineState == EngineState.READY && player.positionMs <= 0L) {
                lastSectionId = null
                nextNode = null
                _state.update { it.copy(nodeIndex = null, pass = 0) }
            }
            return
        }
        val section = player.currentSection ?: return
        // A repeat keeps the section: its jump back to the start is the new entry.
        val reentered = section.id == lastSectionId &&
            player.positionMs + REENTRY_TOLERANCE_MS < lastPositionMs &&
            player.positionMs < section.startMs + REENTRY_TOLERANCE_MS
        lastPositionMs = player.positionMs
        if (section.id == lastSectionId && !reentered) return
        lastSectionId = section.id
        enter(section.id, notify = true)
    }

    private fun enter(sectionId: String, notify: Boolean) {
        val current = _state.value
        val plan = current.plan
        if (plan.isEmpty()) return
        // The queued step first, then the next step on this section, then its first step (a jump back).
        val index = nextNode?.takeIf { plan[it].sectionId == sectionId }
            ?: plan.indices.firstOrNull { it > (current.nodeIndex ?: -1) && plan[it].sectionId == sectionId }
            ?: plan.indexOfFirst { it.sectionId == sectionId }.takeIf { it >= 0 }
        nextNode = null
        if (index == null) {
            _state.value = current.copy(nodeIndex = null, pass = 0)
            return
        }
        val pass = if (index == current.nodeIndex) current.pass + 1 else 1
        _state.value = current.copy(nodeIndex = index, pass = pass)
        if (notify && pass == 1) automation.notifyArrangementNodeEntered(ArrangementRuntimeState.nodeId(index))
        val entry = plan[index]
        val next = if (entry.repeats == ArrangementPlanEntry.UNTIL_CONTINUE || pass < entry.repeats) index else index + 1
        val section = plan.getOrNull(next)?.let { step -> audio.state.value.sections.firstOrNull { it.id == step.sectionId } } ?: return
        nextNode = next
        audio.queueOrJumpSection(section)
    }

    private companion object {
        const val REENTRY_TOLERANCE_MS = 250L
    }
}

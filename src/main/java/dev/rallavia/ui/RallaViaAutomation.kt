/*
 * Extension functions connect RallaViaViewModel to the automation layer: they expose program and
 * runtime state flows, and forward edits of the current song's automation to app.automation on the
 * IO dispatcher within viewModelScope. Manual mixer setters first report a manual override to the
 * automation controller, then apply the change, so the controller learns of the override before
 * the new value lands. Track overrides are keyed by track id, looked up by index in the player's
 * current track list.
 */
package dev.rallavia.ui

import androidx.lifecycle.viewModelScope
import dev.rallavia.automation.AutomationController
import dev.rallavia.automation.AutomationEvent
import dev.rallavia.automation.AutomationManualOverridePolicy
import dev.rallavia.automation.AutomationProgram
import dev.rallavia.automation.AutomationTargetType
import dev.rallavia.model.OutputBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

val RallaViaViewModel.automationPrograms: StateFlow<Map<String, AutomationProgram>>
    get() = app.automation.programs

val RallaViaViewModel.automationRuntime: StateFlow<AutomationController.State>
    get() = app.automationController.state

fun RallaViaViewModel.ensureCurrentAutomationLoaded() {
    // With no song loaded there is nothing to load, so the call returns without launching.
    val songId = player.value.song?.id ?: return
    viewModelScope.launch(Dispatchers.IO) { app.automation.ensureLoaded(songId) }
}

/**
 * Unlike the other edits, this one does not check for a loaded song first.
 */
fun RallaViaViewModel.upsertAutomationEvent(event: AutomationEvent) {
    viewModelScope.launch(Dispatchers.IO) { app.automation.upsert(event) }
}

fun RallaViaViewModel.removeAutomationEvent(eventId: String) {
    val songId = player.value.song?.id ?: return
    viewModelScope.launch(Dispatchers.IO) { app.automation.remove(songId, eventId) }
}

fun RallaViaViewModel.setAutomationOverridePolicy(policy: AutomationManualOverridePolicy) {
    val songId = player.value.song?.id ?: return
    viewModelScope.launch(Dispatchers.IO) {
        app.automation.updateManualOverridePolicy(songId, policy)
    }
}

/**
 * Noting the override before setMaster means the controller knows of it before the new value is
 * applied.
 */
fun RallaViaViewModel.setMasterManual(value: Float) {
    app.automationController.noteManualOverride(AutomationTargetType.MASTER_VOLUME)
    setMaster(value)
}

fun RallaViaViewModel.setClickManual(enabled: Boolean) {
    app.automationController.noteManualOverride(AutomationTargetType.CLICK_ENABLED)
    setClick(enabled)
}

fun RallaViaViewModel.setGuideManual(enabled: Boolean) {
    app.automationController.noteManualOverride(AutomationTargetType.GUIDE_ENABLED)
    setGuide(enabled)
}

fun RallaViaViewModel.setTrackVolumeManual(index: Int, value: Float) {
    noteTrackOverride(AutomationTargetType.TRACK_VOLUME, index)
    setTrackVolume(index, value)
}

fun RallaViaViewModel.setTrackPanManual(index: Int, value: Float) {
    noteTrackOverride(AutomationTargetType.TRACK_PAN, index)
    setTrackPan(index, value)
}

fun RallaViaViewModel.setTrackMuteManual(index: Int, value: Boolean) {
    noteTrackOverride(AutomationTargetType.TRACK_MUTE, index)
    setTrackMute(index, value)
}

fun RallaViaViewModel.setTrackOutputBusManual(index: Int, bus: OutputBus) {
    noteTrackOverride(AutomationTargetType.TRACK_OUTPUT_BUS, index)
    setTrackOutputBus(index, bus)
}

/**
 * If the index is out of range, for example 5 with three tracks, no override is noted, yet the
 * caller still applies its setter.
 */
private fun RallaViaViewModel.noteTrackOverride(target: AutomationTargetType, index: Int) {
    player.value.tracks.getOrNull(index)?.id?.let {
        app.automationController.noteManualOverride(target, it)
    }
}

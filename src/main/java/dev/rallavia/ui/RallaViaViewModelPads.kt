package dev.rallavia.ui

import android.net.Uri

import androidx.lifecycle.viewModelScope

import dev.rallavia.RallaViaApplication
import dev.rallavia.pad.PadBank
import dev.rallavia.pad.PadBankSettings
import dev.rallavia.pad.PadController
import dev.rallavia.pad.PadKey
import dev.rallavia.pad.PadSlot
import dev.rallavia.pad.PadTriggerMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

private val RallaViaViewModel.padApp get() = getApplication<RallaViaApplication>()

// Pad and bank settings are read, changed and stored one job at a time, in the order the changes
// were made, so no change overwrites another.
private val padWrites = Dispatchers.IO.limitedParallelism(1)

val RallaViaViewModel.padBank: StateFlow<PadBank>
    get() = padApp.padLibrary.bank
val RallaViaViewModel.padRuntime: StateFlow<PadController.State>
    get() = padApp.pads.state

fun RallaViaViewModel.preparePads() = padApp.pads.prepare()
fun RallaViaViewModel.triggerPadKey(padId: String, key: PadKey) = padApp.pads.trigger(padId, key)
fun RallaViaViewModel.stopPad(padId: String) = padApp.pads.stop(padId)
fun RallaViaViewModel.stopAllPads() = padApp.pads.stopAll()
fun RallaViaViewModel.refreshPadDiagnostics() = padApp.pads.refreshDiagnostics()

fun RallaViaViewModel.importPad(
    uri: Uri,
    sourceKey: PadKey? = PadKey.C,
    onComplete: (Result<PadSlot>) -> Unit,
) {
    // The import runs on IO, and onComplete then runs on the scope's main dispatcher. onComplete
    // is never called if the scope is cancelled first.
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) {
            padApp.padImporter.import(uri, sourceKey = sourceKey ?: PadKey.C)
        }
        onComplete(result)
    }
}

fun RallaViaViewModel.removePad(padId: String) {
    viewModelScope.launch(Dispatchers.IO) { padApp.padImporter.remove(padId, true) }
}

fun RallaViaViewModel.setPadPolyphony(voices: Int) {
    viewModelScope.launch(padWrites) {
        // Copies the current settings so that only the voice count changes and every other field
        // keeps its stored value.
        val settings = padApp.padLibrary.snapshot().settings
        padApp.padLibrary.updateSettings(settings.copy(maxPolyphony = voices))
    }
}

/**
 * Goes straight to the controller without touching the stored settings. setPadMasterVolume is the
 * call that stores the value.
 */
fun RallaViaViewModel.previewPadMasterVolume(value: Float) =
    padApp.pads.previewMasterVolume(value)

fun RallaViaViewModel.setPadMasterVolume(value: Float) {
    viewModelScope.launch(padWrites) {
        val settings = padApp.padLibrary.snapshot().settings
        padApp.padLibrary.updateSettings(settings.copy(masterVolume = value))
    }
}

// The grid's key chips: a latched pad sounding in that key stops on its next trigger (the engine's
// rule); otherwise the pad plays transposed to the key.
fun RallaViaViewModel.togglePad(padId: String, key: PadKey) = padApp.pads.trigger(padId, key)

fun RallaViaViewModel.setPadVolume(padId: String, volume: Float) = updatePad(padId) { it.copy(volume = volume) }

// A disabled pad stays in the bank but is not playable, so the controller unloads it.
fun RallaViaViewModel.togglePadsEnabled(padId: String) = updatePad(padId) { it.copy(enabled = !it.enabled) }

fun RallaViaViewModel.setPadTimingMode(padId: String, mode: PadTriggerMode) = updatePad(padId) { it.copy(mode = mode) }

private fun RallaViaViewModel.updatePad(padId: String, change: (PadSlot) -> PadSlot) {
    viewModelScope.launch(padWrites) {
        val slot = padApp.padLibrary.snapshot().slots.firstOrNull { it.id == padId } ?: return@launch
        padApp.padLibrary.upsert(change(slot))
    }
}

/*
 * Draws the pad bank screen as one vertically scrolling column. From top to bottom it shows the
 * engine counters and errors from the controller state, a stop-all button, the master volume and
 * polyphony sliders, an import row, and then one card per pad slot. All display data comes in
 * through bank and runtime. Edits go out through the callbacks, except master volume, polyphony
 * and per-pad stop, which go straight to the view model. The only state held here is the chosen
 * import key; each pad's selected and cached keys are looked up by pad id in the runtime maps.
 * KeyRow serves both the import picker and every pad card.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rallavia.R
import dev.rallavia.pad.PadAudioEngine
import dev.rallavia.pad.PadBank
import dev.rallavia.pad.PadController
import dev.rallavia.pad.PadKey
import dev.rallavia.pad.PadTriggerMode
import dev.rallavia.ui.RallaViaViewModel
import dev.rallavia.ui.setPadMasterVolume
import dev.rallavia.ui.setPadPolyphony
import dev.rallavia.ui.stopPad
import kotlin.math.roundToInt

/**
 * The pad bank: per pad a key row that plays it transposed (a latched pad in the key it sounds in
 * stops), its mode, volume, on/off and removal; import for a chosen source key; the bank's master
 * volume and polyphony go to the view model, which the call site does not pass.
 */
@Composable
fun PadGridScreen(
    bank: PadBank,
    runtime: PadController.State,
    importRunning: Boolean,
    importError: String?,
    onStopAll: () -> Unit,
    onSetVolume: (String, Float) -> Unit,
    onToggle: (String, PadKey) -> Unit,
    onToggleEnabled: (String) -> Unit,
    onImport: (PadKey) -> Unit,
    onRemove: (String) -> Unit,
    onTimingMode: (String, PadTriggerMode) -> Unit,
    modifier: Modifier = Modifier,
    rallaViaViewModel: RallaViaViewModel = viewModel()
) {
    // The key is kept across recreation by rememberSaveable and starts at C. It only feeds the
    // import button and its label.
    var importKey by rememberSaveable { mutableStateOf(PadKey.C) }
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(stringResource(R.string.pads), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Voces activas: ${runtime.activeVoices} · Pads cargados: ${runtime.loadedPads}")
        if (runtime.outputFallback) Text(stringResource(R.string.output_fallback_active))
        runtime.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = onStopAll, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.stop_all)) }
        // The label shows a rounded percent, so 0.875 becomes 87.5 and then 88. Because the slider
        // below goes up to 1.25, the label can read up to 125.
        Text(stringResource(R.string.master_value, (bank.settings.masterVolume * 100).roundToInt()))
        // The slider draws bank.settings, so it only moves once the view model has written the
        // value and a new bank comes back in.
        Slider(bank.settings.masterVolume, { rallaViaViewModel.setPadMasterVolume(it) }, valueRange = 0f..1.25f)
        Text("Polifonía: ${bank.settings.maxPolyphony}")
        // The float from the slider is rounded to a whole voice count, so 3.4 gives 3 and 3.6
        // gives 4. The range starts at 1, so polyphony is never set to zero. With no steps, a drag
        // can send the same count several times in a row.
        Slider(
            bank.settings.maxPolyphony.toFloat(),
            { rallaViaViewModel.setPadPolyphony(it.roundToInt()) },
            valueRange = 1f..PadAudioEngine.MAX_PAD_VOICES.toFloat()
        )
        Text("Tonalidad del audio a importar", fontWeight = FontWeight.SemiBold)
        // The empty cached set means no key in the import picker gets the dot marker. A tap only
        // changes the local importKey.
        KeyRow(selected = importKey, cached = emptySet()) { importKey = it }
        // The button is disabled while an import runs, so a second import cannot start from here.
        // The key passed is the one shown in the button's label.
        OutlinedButton(onClick = { onImport(importKey) }, enabled = !importRunning, modifier = Modifier.fillMaxWidth()) {
            Text("${stringResource(R.string.import_files)} (${importKey.displayLabel})")
        }
        if (importRunning) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(stringResource(R.string.importing))
        }
        importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (bank.slots.isEmpty()) Text("No hay pads. Importa un audio para crear uno.")
        bank.slots.forEach { pad ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(pad.name, fontWeight = FontWeight.Bold)
                            Text("${stringResource(R.string.track_type_pad)} · ${pad.sourceKey.displayLabel}")
                        }
                        Switch(pad.enabled, { onToggleEnabled(pad.id) })
                    }
                    // Only the card whose id matches renderingPadId shows this line. If
                    // renderingKey is null, the key part of the text is left empty.
                    if (runtime.renderingPadId == pad.id) {
                        Text("Preparando ${runtime.renderingKey?.displayLabel.orEmpty()}…")
                    }
                    // If a pad has no entry in selectedKeyByPadId, selected is null and no chip is
                    // highlighted. A missing cached entry becomes an empty set. When the pad is
                    // off the whole row is disabled, so it cannot be triggered from this card.
                    KeyRow(
                        selected = runtime.selectedKeyByPadId[pad.id],
                        cached = runtime.cachedKeysByPadId[pad.id].orEmpty(),
                        enabled = pad.enabled
                    ) { onToggle(pad.id, it) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Both chips call onTimingMode even when their mode is already selected.
                        // The highlight follows pad.mode as it comes back in the bank.
                        FilterChip(pad.mode == PadTriggerMode.ONE_SHOT, { onTimingMode(pad.id, PadTriggerMode.ONE_SHOT) }, { Text("Una vez") })
                        FilterChip(pad.mode == PadTriggerMode.LATCH, { onTimingMode(pad.id, PadTriggerMode.LATCH) }, { Text("Sostenido") })
                    }
                    // Pad volume runs from 0 to 1.5, so this percent label can read up to 150.
                    Text(stringResource(R.string.volume_percent, (pad.volume * 100).roundToInt()))
                    Slider(pad.volume, { onSetVolume(pad.id, it) }, valueRange = 0f..1.5f)
                    Row {
                        // Stop goes straight to the view model by pad id, while removal goes out
                        // through onRemove.
                        TextButton(onClick = { rallaViaViewModel.stopPad(pad.id) }) { Text(stringResource(R.string.stop)) }
                        TextButton(onClick = { onRemove(pad.id) }) { Text(stringResource(R.string.remove)) }
                    }
                }
            }
        }
    }
}

// Keys already rendered for a pad are marked, so the player knows which ones start at once
@Composable
private fun KeyRow(selected: PadKey?, cached: Set<PadKey>, enabled: Boolean = true, onKey: (PadKey) -> Unit) {
    // The row scrolls sideways because it holds one chip for every PadKey entry, in declaration
    // order.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        PadKey.entries.forEach { key ->
            FilterChip(
                selected = key == selected,
                onClick = { onKey(key) },
                label = { Text(if (key in cached) "${key.displayLabel}•" else key.displayLabel) },
                enabled = enabled
            )
        }
    }
}

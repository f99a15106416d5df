package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.audio.PlayerState
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import dev.rallavia.timecode.LtcFrameRate
import dev.rallavia.timecode.LtcMath
import dev.rallavia.timecode.TimecodeController
import dev.rallavia.timecode.TimecodeSettings
import kotlin.math.roundToInt

/**
 * The loaded song's SMPTE/LTC output: settings go to onSave (which leaves it disarmed), the safety
 * arm to onArm. LTC needs one channel, so only the left or right side of a pair is offered.
 */
@Composable
fun TimecodePanel(
    player: PlayerState,
    state: TimecodeController.State,
    onSave: (TimecodeSettings) -> Unit,
    onArm: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val settings = state.settings
    fun save(change: TimecodeSettings) = onSave(change.normalized())
    var offsetText by remember(state.songId, settings.offsetMs) { mutableStateOf(settings.offsetMs.toString()) }
    var level by remember(state.songId, settings.level) { mutableFloatStateOf(settings.level) }
    Card(modifier) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Timecode SMPTE/LTC", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "${LtcMath.timecode(player.positionMs, settings).label()} · " +
                    (if (state.emitting) "Emitiendo" else "Sin emitir") + " · ${state.outputChannelCount} canales"
            )
            if (!state.routeAvailable) Text("La salida elegida no existe en el dispositivo actual.", color = MaterialTheme.colorScheme.error)
            state.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            SwitchRow("Salida de timecode", settings.enabled) { save(settings.copy(enabled = it)) }
            SwitchRow("Armado (emite con el transporte)", settings.safetyArmed, enabled = settings.enabled) { onArm(it) }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LtcFrameRate.entries.forEach { rate ->
                    FilterChip(settings.frameRate == rate, { save(settings.copy(frameRate = rate)) }, { Text(rate.displayLabel) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    offsetText, { offsetText = it }, Modifier.weight(1f),
                    label = { Text("Desfase (ms)") }, singleLine = true
                )
                TextButton(
                    onClick = { offsetText.trim().toLongOrNull()?.let { save(settings.copy(offsetMs = it)) } },
                    enabled = offsetText.trim().toLongOrNull()?.let { it != settings.offsetMs } == true
                ) { Text("Aplicar") }
            }
            BusChips(OutputBus.availableForChannels(state.outputChannelCount), settings.outputBus) { save(settings.copy(outputBus = it)) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(StereoRoute.LEFT, StereoRoute.RIGHT).forEach { route ->
                    FilterChip(settings.outputRoute == route, { save(settings.copy(outputRoute = route)) }, { Text(routeLabel(route)) })
                }
            }
            Text("Nivel: ${(level * 100).roundToInt()} %")
            Slider(level, { level = it }, valueRange = 0.05f..0.85f, onValueChangeFinished = { save(settings.copy(level = level)) })
        }
    }
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange, enabled = enabled)
    }
}

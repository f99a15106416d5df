package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rallavia.R
import dev.rallavia.audio.AudioDeviceManager
import dev.rallavia.audio.ClickSubdivision
import dev.rallavia.settings.AppSettingsRepository
import dev.rallavia.ui.RallaViaViewModel
import kotlin.math.roundToInt

/**
 * Outputs, the stored settings, guide packs, backup and the remote and MIDI panels. The settings
 * the call site has no callback for are written through the view model's updateSettings.
 */
@Composable
fun SettingsScreen(
    settings: AppSettingsRepository.Settings,
    guidePackState: RallaViaViewModel.GuidePackUiState,
    outputDevices: List<AudioDeviceManager.OutputDevice>,
    selectedOutputDeviceId: Int?,
    onRefreshOutputs: () -> Unit,
    onSelectOutput: (Int) -> Unit,
    onVolumeLimitChanged: (Float) -> Unit,
    onSetMultichannelOutput: (Int, Int) -> Unit,
    onTestOutputChannel: (Int) -> Unit,
    onImportGuidePack: () -> Unit,
    onRemoveGuidePack: () -> Unit,
    onExportBackup: () -> Unit,
    onRestoreBackup: () -> Unit,
    backupRunning: Boolean,
    modifier: Modifier = Modifier,
    rallaViaViewModel: RallaViaViewModel = viewModel()
) {
    val update = rallaViaViewModel::updateSettings
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(stringResource(R.string.settings), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        Title(R.string.settings_audio_title, R.string.settings_audio_desc)
        Text(stringResource(R.string.audio_outputs), fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = onRefreshOutputs) { Text(stringResource(R.string.cloud_refresh)) }
        outputDevices.forEach { device ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // A stereo device is a plain selection; a wider one opens all its channels
                    DeviceRowContent(device, selectedOutputDeviceId) { id, channels ->
                        if (channels > 2) onSetMultichannelOutput(id, channels) else onSelectOutput(id)
                    }
                    if (device.isBluetooth) Text(stringResource(R.string.bluetooth_latency_warning), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        val channels = outputDevices.firstOrNull { it.id == selectedOutputDeviceId }?.preferredRallaViaChannels ?: 2
        Text(stringResource(R.string.output_test_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.output_test_help), style = MaterialTheme.typography.bodySmall)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            repeat(channels) { channel ->
                OutlinedButton(onClick = { onTestOutputChannel(channel) }) {
                    Text(stringResource(R.string.test_output_channel, channel + 1))
                }
            }
        }
        Text("Límite de volumen: ${(settings.volumeLimit * 100).roundToInt()} %")
        Slider(settings.volumeLimit, onVolumeLimitChanged, valueRange = 0.1f..1f)
        Text(stringResource(R.string.click_subdivision), fontWeight = FontWeight.SemiBold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ClickSubdivision.entries.forEach { value ->
                FilterChip(settings.clickSubdivision == value, { update { setClickSubdivision(value) } }, { Text(subdivisionLabel(value)) })
            }
        }
        Text(stringResource(R.string.quick_setup_count_in), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(R.string.count_in_off, R.string.one_bar, R.string.two_bars).forEachIndexed { bars, label ->
                FilterChip(settings.countInBars == bars, { update { setCountInBars(bars) } }, { Text(stringResource(label)) })
            }
        }

        Title(R.string.settings_stage_title, R.string.settings_stage_desc)
        Toggle(stringResource(R.string.live_mode), stringResource(R.string.live_mode_desc), settings.liveMode) { update { setLiveMode(it) } }
        Toggle(stringResource(R.string.performance_lock), stringResource(R.string.performance_lock_desc), settings.performanceLock) {
            update { setPerformanceLock(it) }
        }
        RemoteSettingsPanel()
        MidiSettingsPanel(Modifier.fillMaxWidth())

        Title(R.string.native_guide_title, R.string.native_guide_description)
        Text(
            when {
                guidePackState.installing -> stringResource(R.string.guide_pack_installing)
                guidePackState.installed -> stringResource(R.string.guide_pack_installed, guidePackState.languages.joinToString())
                else -> stringResource(R.string.guide_pack_not_installed)
            }
        )
        guidePackState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onImportGuidePack, enabled = !guidePackState.installing) {
                Text(stringResource(if (guidePackState.installed) R.string.guide_pack_replace else R.string.guide_pack_install))
            }
            if (guidePackState.installed) OutlinedButton(onClick = onRemoveGuidePack) { Text(stringResource(R.string.remove)) }
        }
        Text(stringResource(R.string.native_guide_language), fontWeight = FontWeight.SemiBold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                "auto" to R.string.guide_language_auto, "es" to R.string.guide_language_spanish, "en" to R.string.guide_language_english,
                "fr" to R.string.guide_language_french, "pt" to R.string.guide_language_portuguese
            ).forEach { (code, label) ->
                FilterChip(settings.nativeGuideLanguage == code, { update { setNativeGuideLanguage(code) } }, { Text(stringResource(label)) })
            }
        }
        Toggle(
            stringResource(R.string.native_guide_experimental_toggle), stringResource(R.string.native_guide_experimental_desc),
            settings.nativeGuideExperimental
        ) { update { setNativeGuideExperimental(it) } }
        Text("Metadatos al importar", fontWeight = FontWeight.SemiBold)
        Toggle("Búsqueda en línea", "iTunes y MusicBrainz", settings.metadataOnlineLookupEnabled) { update { setMetadataOnlineLookupEnabled(it) } }
        Toggle("Análisis local", "BPM y tonalidad del audio", settings.metadataLocalAnalysisEnabled) { update { setMetadataLocalAnalysisEnabled(it) } }
        Toggle("Portadas", "Descarga la portada del álbum", settings.metadataArtworkEnabled) { update { setMetadataArtworkEnabled(it) } }

        Title(R.string.backup_restore_title, R.string.settings_data_desc)
        Text(stringResource(R.string.backup_restore_contents), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.backup_restore_description), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onExportBackup, enabled = !backupRunning) { Text(stringResource(R.string.backup_create_button)) }
            OutlinedButton(onClick = onRestoreBackup, enabled = !backupRunning) { Text(stringResource(R.string.backup_restore_button)) }
        }
    }
}

@Composable
private fun Title(title: Int, description: Int) {
    HorizontalDivider()
    Text(stringResource(title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(stringResource(description), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Toggle(label: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold)
            Text(description, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onChange)
    }
}

@Composable
internal fun subdivisionLabel(value: ClickSubdivision): String = stringResource(
    when (value) {
        ClickSubdivision.QUARTERS -> R.string.click_quarters
        ClickSubdivision.EIGHTHS -> R.string.click_eighths
        ClickSubdivision.SIXTEENTHS -> R.string.click_sixteenths
        ClickSubdivision.TRIPLETS -> R.string.click_triplets
    }
)

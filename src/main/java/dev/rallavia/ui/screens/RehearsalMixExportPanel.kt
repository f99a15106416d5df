/*
 * Renders the rehearsal-mix export card: the user picks MP3 or WAV, sees the current BPM, tempo
 * and pitch that the render will use, starts an export and then shares or saves the resulting
 * file. All export progress lives in one remembered MutableState of RehearsalMixExportState, which
 * the export coroutine, the share button and saveExportedCopy all read and replace. Export is
 * gated on a loaded song with tracks and an idle transport. After an export, saving a copy goes
 * through a system document picker whose chosen Uri is handed to saveExportedCopy, which copies
 * the file off the main thread and records success or failure in the same state.
 */
package dev.rallavia.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.audio.EngineState
import dev.rallavia.audio.GuideSource
import dev.rallavia.audio.PlayerState
import dev.rallavia.audio.RehearsalMixExportState
import dev.rallavia.audio.RehearsalMixExporter
import dev.rallavia.audio.RehearsalMixFormat
import dev.rallavia.ui.RallaViaViewModel
import dev.rallavia.ui.cueGuideState
import dev.rallavia.ui.components.RallaViaMetric
import dev.rallavia.ui.components.RallaViaPanel
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun RehearsalMixExportPanel(
    state: PlayerState,
    modifier: Modifier = Modifier,
    rallaViaViewModel: RallaViaViewModel = viewModel()
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a RallaViaApplication;
    // the app-wide context is used for the content resolver and export work.
    val app = context.applicationContext as RallaViaApplication
    val scope = rememberCoroutineScope()
    // Collected with the lifecycle so the CUE-source note and the guide settings captured for the
    // render follow the view model's current guide source.
    val cueGuideState by rallaViaViewModel.cueGuideState.collectAsStateWithLifecycle()
    // Keyed on the song id, so switching songs resets the format to MP3 and drops any previous
    // export result along with it.
    val format = remember(state.song?.id) { mutableStateOf(RehearsalMixFormat.MP3) }
    val exportState = remember(state.song?.id) {
        mutableStateOf(RehearsalMixExportState())
    }
    // CreateDocument fixes its MIME type when constructed, so each format needs its own launcher;
    // both send the picked Uri to saveExportedCopy.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(RehearsalMixFormat.MP3.mimeType)
    ) { uri -> saveExportedCopy(scope, exportState, app, context, uri) }
    val saveWavLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(RehearsalMixFormat.WAV.mimeType)
    ) { uri -> saveExportedCopy(scope, exportState, app, context, uri) }
    // Any playback, count-in, crossfade or engine transition counts as active; export stays
    // disabled and the stop-first warning shows until all of these are clear.
    val transportActive = state.isPlaying || state.isCountingIn || state.crossfadeInProgress ||
        state.engineState in setOf(EngineState.LOADING, EngineState.SEEKING, EngineState.STOPPING)
    // Also false while an export is running, which blocks a second concurrent render.
    val canExport = state.song != null &&
        state.tracks.isNotEmpty() &&
        !transportActive &&
        !exportState.value.running
    // Whole BPM values drop the decimal and others keep one place, e.g. 120.0 gives "120" and 92.5
    // gives "92.5"; a null BPM shows a dash.
    val bpmLabel = state.effectiveBpm
        ?.let { bpm -> if (bpm % 1.0 == 0.0) bpm.toInt().toString() else String.format(Locale.ROOT, "%.1f", bpm) }
        ?: "—"
    // The ±0.005 dead zone shows tiny offsets as "0 st"; above it positives get an explicit plus,
    // e.g. 2.0 gives "+2 st", while negatives already carry a sign, e.g. -1.5 gives "-1.5 st".
    val pitchLabel = when {
        state.pitchSemitones > 0.005f -> "+${state.pitchSemitones.formatPitch()} st"
        state.pitchSemitones < -0.005f -> "${state.pitchSemitones.formatPitch()} st"
        else -> "0 st"
    }

    RallaViaPanel(modifier = modifier, accent = RallaViaColors.cyan) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.rehearsal_mix_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        stringResource(R.string.rehearsal_mix_desc),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The pill mirrors the currently selected chip, not the format of a finished
                // export.
                RallaViaPill(format.value.name, RallaViaColors.cyan)
            }

            Text(
                stringResource(R.string.rehearsal_mix_format),
                color = RallaViaColors.cyan,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chip clicks are ignored during a render; otherwise picking a format replaces the
                // export state with a fresh default, discarding the previous result and error.
                FilterChip(
                    selected = format.value == RehearsalMixFormat.MP3,
                    onClick = {
                        if (!exportState.value.running) {
                            format.value = RehearsalMixFormat.MP3
                            exportState.value = RehearsalMixExportState()
                        }
                    },
                    label = { Text(stringResource(R.string.rehearsal_mix_mp3_option)) },
                    modifier = Modifier.weight(1f)
                )
                FilterChip(
                    selected = format.value == RehearsalMixFormat.WAV,
                    onClick = {
                        if (!exportState.value.running) {
                            format.value = RehearsalMixFormat.WAV
                            exportState.value = RehearsalMixExportState()
                        }
                    },
                    label = { Text(stringResource(R.string.rehearsal_mix_wav_option)) },
                    modifier = Modifier.weight(1f)
                )
            }
            Text(
                stringResource(
                    if (format.value == RehearsalMixFormat.MP3) {
                        R.string.rehearsal_mix_mp3_help
                    } else {
                        R.string.rehearsal_mix_wav_help
                    }
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                RallaViaMetric("BPM", bpmLabel, Modifier.weight(1f), RallaViaColors.cyan)
                // The ratio is shown as a rounded percentage, e.g. 0.85 gives "85%".
                RallaViaMetric("TEMPO", "${(state.tempoRatio * 100f).roundToInt()}%", Modifier.weight(1f), MaterialTheme.colorScheme.primary)
                RallaViaMetric("PITCH", pitchLabel, Modifier.weight(1f), MaterialTheme.colorScheme.tertiary)
            }
            Text(
                stringResource(R.string.rehearsal_mix_snapshot_help),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                stringResource(R.string.rehearsal_mix_linear_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Shown only when the cue guide is the active source, which is also the case where the
            // render drops the original guide track.
            if (cueGuideState.source == GuideSource.CUE) {
                Text(
                    stringResource(R.string.rehearsal_mix_cue_auto_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = RallaViaColors.amber,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Explains why the export button is disabled while the transport is busy.
            if (transportActive) {
                Text(
                    stringResource(R.string.rehearsal_mix_stop_first),
                    color = RallaViaColors.amber,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // While running, the progress bar and rendering text replace the export button, so it
            // cannot be tapped again.
            if (exportState.value.running) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    stringResource(
                        if (format.value == RehearsalMixFormat.MP3) {
                            R.string.rehearsal_mix_rendering_mp3
                        } else {
                            R.string.rehearsal_mix_rendering_wav
                        }
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                // Running is set to true synchronously before the coroutine starts, so the button
                // disappears and the chips lock on the very next recomposition.
                Button(
                    onClick = {
                        // Render from a frozen copy of the player state; the original guide
                        // track is only kept when it is the active guide source.
                        val renderState =
                            state.copy(
                                tracks = state.tracks.toList(),
                                sections = state.sections.toList(),
                                guideEnabled = state.guideEnabled &&
                                    cueGuideState.source == GuideSource.ORIGINAL,
                                guideSource = cueGuideState.source
                            )
                        val selectedFormat = format.value
                        exportState.value = RehearsalMixExportState(running = true, format = selectedFormat)
                        scope.launch {
                            // The export call receives the shared state holder so it can write the
                            // final path, size or error back into the card.
                            exportRehearsalMix(app, renderState, selectedFormat, context, exportState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canExport
                ) {
                    Text(
                        stringResource(R.string.rehearsal_mix_export_format, format.value.name),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Any error from rendering, sharing or saving is shown here; it is independent of the
            // ready block below.
            exportState.value.error?.let { error ->
                Text(
                    stringResource(R.string.rehearsal_mix_error_title),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Black
                )
                Text(error, color = MaterialTheme.colorScheme.error)
            }

            // The ready block appears only once a file path exists and no render is in progress.
            exportState.value.filePath?.let { path ->
                if (!exportState.value.running) {
                    // Keyed on both path and size, so a new export at the same path with a
                    // different size yields a fresh File object.
                    val file = remember(path, exportState.value.sizeBytes) { File(path) }
                    Text(
                        stringResource(R.string.rehearsal_mix_ready),
                        color = RallaViaColors.mint,
                        fontWeight = FontWeight.Black
                    )
                    // Falls back to the file's own name when the state carries no display name;
                    // the size goes through formatFileSize.
                    Text(
                        stringResource(
                            R.string.rehearsal_mix_file_info,
                            exportState.value.fileName ?: file.name,
                            formatFileSize(exportState.value.sizeBytes)
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Set only by a successful saveExportedCopy; a failed save turns it back off.
                    if (exportState.value.savedCopy) {
                        Text(
                            stringResource(R.string.rehearsal_mix_saved),
                            color = RallaViaColors.mint,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Button(
                        onClick = {
                            if (!file.isFile) {
                                exportState.value = exportState.value.copy(
                                    filePath = null,
                                    fileName = null,
                                    sizeBytes = 0L,
                                    error = context.getString(R.string.rehearsal_mix_missing_file)
                                )
                            } else
                            runCatching {
                                val intent = RehearsalMixExporter.shareIntent(context, file)
                                context.startActivity(
                                    Intent.createChooser(
                                        intent,
                                        context.getString(R.string.rehearsal_mix_share_chooser)
                                    )
                                )
                            }.onFailure { error ->
                                exportState.value = exportState.value.copy(
                                    error = error.message
                                        ?: context.getString(R.string.rehearsal_mix_error_title)
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            stringResource(
                                if (exportState.value.format == RehearsalMixFormat.MP3) {
                                    R.string.rehearsal_mix_share_mp3
                                } else {
                                    R.string.rehearsal_mix_share
                                }
                            ),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The launcher matching the exported format is chosen so the created document
                    // gets the right MIME type, with the export's file name offered as the
                    // suggested name.
                    OutlinedButton(
                        onClick = {
                            if (!file.isFile) {
                                exportState.value = exportState.value.copy(
                                    filePath = null,
                                    fileName = null,
                                    sizeBytes = 0L,
                                    error = context.getString(R.string.rehearsal_mix_missing_file)
                                )
                            } else if (exportState.value.format == RehearsalMixFormat.MP3) {
                                saveLauncher.launch(file.name)
                            } else {
                                saveWavLauncher.launch(file.name)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.rehearsal_mix_save_copy))
                    }
                }
            }
        }
    }
}

/**
 * Copies the current exported file into the document the user picked, then records the outcome in
 * the shared export state. It reads the file path at call time, so it copies whatever export is
 * current when the picker returns.
 */
private fun saveExportedCopy(
    scope: CoroutineScope,
    exportState: MutableState<RehearsalMixExportState>,
    app: RallaViaApplication,
    context: Context,
    uri: Uri?
) {
    // CreateDocument returns a null Uri when the user cancels the picker, and in that case nothing
    // is changed.
    if (uri == null) return
    // With no exported file recorded there is nothing to copy, so the call returns without
    // touching the state.
    val source = exportState.value.filePath ?: return
    val sourceFile = File(source)
    scope.launch {
        // The stream copy runs on the IO dispatcher; the state update below runs after withContext
        // returns, back in the launching scope's context.
        val result = withContext(Dispatchers.IO) {
            // The explicit Unit type discards the copied byte count that copyTo returns; any
            // exception from opening or copying is caught here and reported through onFailure.
            runCatching<Unit> {
                app.contentResolver.openOutputStream(uri)?.use { output ->
                    sourceFile.inputStream().use { input -> input.copyTo(output) }
                }
            }
        }
        result
            .onSuccess {
                // Clearing the error on success removes a message left over from an earlier failed
                // share or save.
                exportState.value = exportState.value.copy(savedCopy = true, error = null)
            }
            .onFailure { error ->
                exportState.value = exportState.value.copy(
                    savedCopy = false,
                    error = error.message ?: context.getString(R.string.rehearsal_mix_save_error)
                )
            }
    }
}

/**
 * Values within 0.01 of a whole number print as integers, e.g. 2.996 gives "3"; otherwise one
 * decimal place with a dot, e.g. 1.4 gives "1.4".
 */
private fun Float.formatPitch(): String {
    return if (abs(this - roundToInt().toFloat()) < 0.01f) {
        roundToInt().toString()
    } else {
        String.format(Locale.ROOT, "%.1f", this)
    }
}

/**
 * Uses 1024-based units with one decimal place, e.g. 512 gives "512 B", 1536 gives "1.5 KB" and
 * 3145728 gives "3.0 MB".
 */
private fun formatFileSize(bytes: Long): String {
    return when {
        bytes >= 1024L * 1024L -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024L -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}

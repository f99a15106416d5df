/*
 * Runs the rehearsal-mix export off the main thread and publishes its outcome to a Compose state
 * holder. The exporter's Result is folded into a new RehearsalMixExportState. On success it
 * carries the file's path, name and size, and on failure an error message. Both cases keep the
 * requested format.
 */
package dev.rallavia.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.audio.PlayerState
import dev.rallavia.audio.RehearsalMixExportState
import dev.rallavia.audio.RehearsalMixFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRehearsalMix(
    app: RallaViaApplication,
    snapshot: PlayerState,
    requestedFormat: RehearsalMixFormat,
    context: Context,
    exportState: MutableState<RehearsalMixExportState>
) {
    // The export runs on Dispatchers.IO, and withContext returns to the caller's context before
    // the state write below.
    val result = withContext(Dispatchers.IO) { app.rehearsalMixExporter.export(snapshot, requestedFormat) }
    // Both branches clear running. A failure whose exception has no message falls back to the
    // error title string.
    exportState.value = result.fold(
        onSuccess = { file ->
            RehearsalMixExportState(
                running = false,
                filePath = file.absolutePath,
                fileName = file.name,
                sizeBytes = file.length(),
                format = requestedFormat
            )
        },
        onFailure = { exception ->
            RehearsalMixExportState(
                running = false,
                format = requestedFormat,
                error = exception.message ?: context.getString(R.string.rehearsal_mix_error_title)
            )
        }
    )
}

/*
 * Runs an import block and gives it a callback that writes each progress value into the import
 * state as running.
 */
package dev.rallavia.ui

import dev.rallavia.importer.ImportProgress
import dev.rallavia.importer.SongImporter

internal suspend fun RallaViaViewModel.runImportResult(
    block: suspend ((ImportProgress) -> Unit) -> SongImporter.ImportResult,
): SongImporter.ImportResult {
    // The two trailing nulls fill the third and fourth parameters of copy by position, and the
    // block's result is returned unchanged.
    return block { progress ->
        _importState.value = _importState.value.copy(
            running = true,
            progress = progress,
            null,
            null,
        )
    }
}

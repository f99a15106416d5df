package dev.rallavia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.R
import dev.rallavia.importer.SongImporter
import dev.rallavia.model.SongEntity

// Import and backup progress sections, the import form's field state accessors and the
// callbacks that save song metadata and update screen and editing state.
// Declared elsewhere in this file:
//   private fun importUiStateOf(state: State<RallaViaViewModel.ImportUiState>): RallaViaViewModel.ImportUiState
//   private fun backupUiStateOf(state: State<RallaViaViewModel.BackupUiState>): RallaViaViewModel.BackupUiState
//   private fun setScreen(screen: MutableState<MainScreen>, value: MainScreen)
//   private fun setEditingSong(editingSong: MutableState<SongEntity?>, entity: SongEntity?)
//   @Composable private fun importStageLabel(stage: ImportStage): String
//   @Composable private fun backupStageLabel(stage: BackupStage): String

@Composable
private fun ImportProgressSection(importState: State<RallaViaViewModel.ImportUiState>) {
    Column {
        Text(stringResource(R.string.import_progress_percent, importUiStateOf(importState).progress.percent), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The lambda reads the current fraction each time the indicator asks for it, so the bar
        // follows the latest import progress.
        LinearProgressIndicator(
            progress = {
                importUiStateOf(importState).progress.fraction
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
        Text(importStageLabel(importUiStateOf(importState).progress.stage), fontWeight = FontWeight.SemiBold)
        // The detail line is left out entirely when detail is null, not shown as an empty row.
        importUiStateOf(importState).progress.detail?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * These getter and setter pairs only read or write the form's MutableState, so editing a field
 * recomposes whatever reads it.
 */
private fun importTitleOf(title: MutableState<String>): String = title.value

private fun setImportTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun importArtistOf(artist: MutableState<String>): String = artist.value

private fun setImportArtist(artist: MutableState<String>, value: String) {
    artist.value = value
}

/**
 * BPM and grid offset stay raw text here and are passed unparsed to saveSongMetadata.
 */
private fun importBpmOf(bpm: MutableState<String>): String = bpm.value

private fun setImportBpm(bpm: MutableState<String>, value: String) {
    bpm.value = value
}

private fun importKeyOf(key: MutableState<String>): String = key.value

private fun setImportKey(key: MutableState<String>, value: String) {
    key.value = value
}

private fun importSignatureOf(timeSignature: MutableState<String>): String = timeSignature.value

private fun setImportSignature(timeSignature: MutableState<String>, value: String) {
    timeSignature.value = value
}

private fun importGridOffsetMsOf(gridOffsetMs: MutableState<String>): String = gridOffsetMs.value

private fun setImportGridOffsetMs(gridOffsetMs: MutableState<String>, value: String) {
    gridOffsetMs.value = value
}

private fun importNotesOf(notes: MutableState<String>): String = notes.value

private fun setImportNotes(notes: MutableState<String>, value: String) {
    notes.value = value
}

private fun saveImportedSong(
    viewModel: RallaViaViewModel,
    import: SongImporter.ImportResult,
    title: MutableState<String>,
    artist: MutableState<String>,
    bpm: MutableState<String>,
    key: MutableState<String>,
    timeSignature: MutableState<String>,
    gridOffsetMs: MutableState<String>,
    notes: MutableState<String>,
    screen: MutableState<MainScreen>,
) {
    // The form values are read at call time, so the save uses what the fields hold when this runs.
    // Only the import path passes the trailing true; the edit path leaves that argument to its
    // default.
    viewModel.saveSongMetadata(
        import.songId,
        importTitleOf(title),
        importArtistOf(artist),
        importBpmOf(bpm),
        importKeyOf(key),
        importSignatureOf(timeSignature),
        importGridOffsetMsOf(gridOffsetMs),
        importNotesOf(notes),
        true,
    )
    // The screen switches to the player before the import state is dismissed.
    setScreen(screen, MainScreen.PLAYER)
    viewModel.dismissImportState()
}

private fun saveEditedSong(
    viewModel: RallaViaViewModel,
    song: SongEntity,
    editingSong: MutableState<SongEntity?>,
    title: String,
    artist: String,
    bpm: String,
    key: String,
    signature: String,
    gridOffsetMs: String,
    notes: String,
) {
    // The edit path takes plain strings, already read from its fields by the caller, and saves
    // under the existing song id.
    viewModel.saveSongMetadata(
        song.id,
        title,
        artist,
        bpm,
        key,
        signature,
        gridOffsetMs,
        notes,
    )
    // Clearing the editing song after the save request means no song is being edited anymore.
    setEditingSong(editingSong, null)
}

@Composable
private fun BackupRunningTitle(backupState: State<RallaViaViewModel.BackupUiState>) {
    Text(
        stringResource(
            if (backupUiStateOf(backupState).operation == RallaViaViewModel.BackupOperation.RESTORE) {
                R.string.backup_restore_running_title
            } else {
                R.string.backup_create_running_title
            },
        ),
    )
}

@Composable
private fun BackupProgressSection(backupState: State<RallaViaViewModel.BackupUiState>) {
    Column {
        Text(stringResource(R.string.backup_progress_percent, backupUiStateOf(backupState).progress.percent), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The bar, the percent text and the stage label all read the same backup progress value.
        LinearProgressIndicator(
            progress = {
                backupUiStateOf(backupState).progress.fraction
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
        Text(backupStageLabel(backupUiStateOf(backupState).progress.stage), fontWeight = FontWeight.SemiBold)
        backupUiStateOf(backupState).progress.detail?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

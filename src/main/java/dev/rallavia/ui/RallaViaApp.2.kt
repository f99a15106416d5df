package dev.rallavia.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.R
import dev.rallavia.model.SongEntity
import dev.rallavia.pad.PadKey

// Launcher callbacks for export, pad and delete actions, and the session recovery banner,
// the action button and the stage pack progress panel.
private fun onExportSongChosen(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: RallaViaViewModel,
    pendingStagePackExportSong: MutableState<SongEntity?>,
    song: SongEntity,
) {
    // Stored before launching because the picker result arrives in a later callback, which needs
    // this song to know what to export.
    setPendingStagePackExportSong(pendingStagePackExportSong, song)
    exportLauncher.launch(stagePackSuggestedFileName(viewModel, song))
}


private fun onPadSourceChosen(
    padLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pendingPadSourceKey: MutableState<PadKey?>,
    sourceKey: PadKey,
) {
    // Remembered before launching so the picked file can be assigned to this pad key when the
    // result returns.
    setPendingPadSourceKey(pendingPadSourceKey, sourceKey)
    // The MIME filter limits the picker to audio files.
    padLauncher.launch(arrayOf("audio/*"))
}


private fun onDeleteSongConfirmed(
    viewModel: RallaViaViewModel,
    deleting: SongEntity,
    deletingSong: MutableState<SongEntity?>,
) {
    // Clears the dialog state first; the song to delete is passed in separately because this
    // clears the state that held it.
    setDeletingSong(deletingSong, null)
    viewModel.deleteSong(deleting)
}


@Composable
private fun sessionRecoveryBanner(sessionRecoveryState: State<RallaViaViewModel.SessionRecoveryUiState>) {
    Column {
        // A dash stands in when the recovered session has no song title.
        Text(
            text = stringResource(
                id = R.string.session_recovered_song,
                readSessionRecovery(sessionRecoveryState).songTitle ?: "—",
            ),
            fontWeight = FontWeight.SemiBold,
        )
        // The setlist line appears only when the session had one.
        readSessionRecovery(sessionRecoveryState).setlistName?.let { setlistName ->
            Text(text = stringResource(id = R.string.session_recovered_setlist, setlistName))
        }
        Text(
            text = stringResource(id = R.string.session_recovered_safe_stop),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}


@Composable
private fun sessionRecoveryAction(viewModel: RallaViaViewModel) {
    // Keyed on the view model so the click lambda stays the same across recompositions.
    val onClick = remember(viewModel) { { viewModel.recoverLiveSessionAsStop() } }
    TextButton(
        onClick = onClick,
        content = { Text(text = stringResource(id = R.string.session_recovered_dismiss)) },
    )
}


@Composable
private fun stagePackProgressPanel(stagePackState: State<StagePackManager.State>) {
    Column {
        Text(
            text = "${readStagePackState(stagePackState).progress.percent}%",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Lambda form defers reading the fraction until the indicator draws, so progress ticks
        // need not recompose the whole panel; keyed on the State holder, which stays the same
        // across updates.
        val fraction = remember(stagePackState) {
            { readStagePackState(stagePackState).progress.fraction }
        }
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
        Text(
            text = stagePackStageLabel(readStagePackState(stagePackState).progress.stage),
            fontWeight = FontWeight.SemiBold,
        )
        readStagePackState(stagePackState).progress.detail?.let { detail ->
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

package dev.rallavia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.rallavia.R
import dev.rallavia.backup.BackupStage
import dev.rallavia.importer.ImportStage
import dev.rallavia.model.SongEntity
import dev.rallavia.stagepack.StagePackStage

@Composable
private fun SongMetadataDialogLambda21(
    onSave: (String, String, String, String, String, String, String) -> Unit,
    titleDelegate: MutableState<String>,
    artistDelegate: MutableState<String>,
    bpmDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    signatureDelegate: MutableState<String>,
    gridOffsetMsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>
) {
    // Values go out as raw text in the fixed order title, artist, BPM, key, signature, grid
    // offset, notes, which must match the onSave parameters. Nothing here parses or validates
    // them, so an empty or non-numeric BPM or offset reaches onSave unchanged.
    Button(
        onClick = {
            onSave(
                songMetadataDialogTitleGet(titleDelegate),
                songMetadataDialogArtistGet(artistDelegate),
                songMetadataDialogBpmGet(bpmDelegate),
                songMetadataDialogKeyGet(keyDelegate),
                songMetadataDialogSignatureGet(signatureDelegate),
                songMetadataDialogGridOffsetMsGet(gridOffsetMsDelegate),
                songMetadataDialogNotesGet(notesDelegate)
            )
        }
    ) {
        Text("Guardar")
    }
}

@Composable
private fun SongMetadataDialogLambda22(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Cerrar")
    }
}

@Composable
private fun SongMetadataDialogLambda23(
    titleDelegate: MutableState<String>,
    artistDelegate: MutableState<String>,
    bpmDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    signatureDelegate: MutableState<String>,
    song: SongEntity,
    gridOffsetMsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>
) {
    Column {
        // The original file name is only displayed. No field edits it, and it is not passed to
        // onSave.
        Text(
            "Archivo base inmutable: ${song.originalFileName}. " +
                "Artworks: portada, carrusel y temas quedarán preparados para enganchar la futura web.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Each field writes straight into its state holder. Through rememberSaveable, edits also
        // survive configuration changes while the same song is open.
        OutlinedTextField(
            value = songMetadataDialogTitleGet(titleDelegate),
            onValueChange = { songMetadataDialogTitleSet(titleDelegate, it) },
            label = { Text("Título") },
            singleLine = true
        )
        OutlinedTextField(
            value = songMetadataDialogArtistGet(artistDelegate),
            onValueChange = { songMetadataDialogArtistSet(artistDelegate, it) },
            label = { Text("Artista / banda") },
            singleLine = true
        )
        OutlinedTextField(
            value = songMetadataDialogBpmGet(bpmDelegate),
            onValueChange = { songMetadataDialogBpmSet(bpmDelegate, it) },
            label = { Text("BPM") },
            singleLine = true
        )
        OutlinedTextField(
            value = songMetadataDialogKeyGet(keyDelegate),
            onValueChange = { songMetadataDialogKeySet(keyDelegate, it) },
            label = { Text("Tonalidad") },
            singleLine = true
        )
        OutlinedTextField(
            value = songMetadataDialogSignatureGet(signatureDelegate),
            onValueChange = { songMetadataDialogSignatureSet(signatureDelegate, it) },
            label = { Text("Compás (ej: 4/4)") },
            singleLine = true
        )
        OutlinedTextField(
            value = songMetadataDialogGridOffsetMsGet(gridOffsetMsDelegate),
            onValueChange = { songMetadataDialogGridOffsetMsSet(gridOffsetMsDelegate, it) },
            label = { Text("Offset grid (ms)") },
            singleLine = true
        )
        // Notes is the only field not limited to a single line, so it accepts line breaks and
        // shows at least three lines.
        OutlinedTextField(
            value = songMetadataDialogNotesGet(notesDelegate),
            onValueChange = { songMetadataDialogNotesSet(notesDelegate, it) },
            label = { Text("Notas musicales / dramaturgia") },
            minLines = 3
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            "Preparado para metadata futura de web: coordenadas/tiempo del grid, artist credits, " +
                "ISRC/catalog, genre. Duplicar proyecto queda en el Quick Edit Menu.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun stagePackStageLabel(stage: StagePackStage): String = when (stage) {
    StagePackStage.PREPARING -> "Preparando proyecto"
    StagePackStage.WRITING -> "Empaquetando archivos"
    StagePackStage.READING -> "Leyendo StagePack"
    StagePackStage.VALIDATING -> "Verificando integridad"
    StagePackStage.INSTALLING -> "Instalando proyecto"
    StagePackStage.SAVING_LIBRARY -> "Guardando en Biblioteca"
    StagePackStage.COMPLETE -> "Completo"
}

@Composable
private fun importStageLabel(stage: ImportStage): String = when (stage) {
    ImportStage.PREPARING -> stringResource(R.string.import_stage_preparing)
    ImportStage.COPYING -> stringResource(R.string.import_stage_copying)
    ImportStage.PROCESSING_TRACK -> stringResource(R.string.import_stage_processing_track)
    ImportStage.DECODING_MP3 -> stringResource(R.string.import_stage_decoding_mp3)
    ImportStage.ANALYZING_CLICK -> stringResource(R.string.import_stage_analyzing_click)
    ImportStage.ANALYZING_GUIDE -> stringResource(R.string.import_stage_analyzing_guide)
    ImportStage.RENDERING_GUIDE -> stringResource(R.string.import_stage_rendering_guide)
    ImportStage.BUILDING_SECTIONS -> stringResource(R.string.import_stage_building_sections)
    ImportStage.SAVING_LIBRARY -> stringResource(R.string.import_stage_saving_library)
    ImportStage.COMPLETE -> stringResource(R.string.import_stage_complete)
}

@Composable
private fun backupStageLabel(stage: BackupStage): String = when (stage) {
    BackupStage.PREPARING -> stringResource(R.string.backup_stage_preparing)
    BackupStage.HASHING -> stringResource(R.string.backup_stage_hashing)
    BackupStage.WRITING -> stringResource(R.string.backup_stage_writing)
    BackupStage.COPYING_ARCHIVE -> stringResource(R.string.backup_stage_copying_archive)
    BackupStage.VALIDATING -> stringResource(R.string.backup_stage_validating)
    BackupStage.RESTORING_FILES -> stringResource(R.string.backup_stage_restoring_files)
    BackupStage.RESTORING_LIBRARY -> stringResource(R.string.backup_stage_restoring_library)
    BackupStage.COMPLETE -> stringResource(R.string.backup_stage_complete)
}

@Composable
private fun SongMetadataDialog(
    song: SongEntity,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String, String) -> Unit
) {
    // Each field restarts from the song's values whenever a different song is edited.
    val titleDelegate = rememberSaveable(song.id) { mutableStateOf(song.title) }
    val artistDelegate = rememberSaveable(song.id) { mutableStateOf(song.artist) }
    // A null BPM is shown as an empty field, so saving without touching it sends "" rather than
    // null.
    val bpmDelegate = rememberSaveable(song.id) { mutableStateOf(song.bpm?.toString() ?: "") }
    // As with BPM, a null key is edited and saved as "".
    val keyDelegate = rememberSaveable(song.id) { mutableStateOf(song.musicalKey ?: "") }
    val signatureDelegate = rememberSaveable(song.id) { mutableStateOf(song.timeSignature) }
    // The offset is edited as text. For example, an offset of 0 appears as "0" and comes back as
    // whatever string the user left.
    val gridOffsetMsDelegate = rememberSaveable(song.id) { mutableStateOf(song.gridOffsetMs.toString()) }
    val notesDelegate = rememberSaveable(song.id) { mutableStateOf(song.notes) }
    // Tapping outside and "Cerrar" both only call onDismiss, so unsaved edits are dropped. Once
    // the dialog leaves composition its saved field state is forgotten, and reopening starts again
    // from the song's values.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SongMetadataDialogLambda21(
                onSave,
                titleDelegate,
                artistDelegate,
                bpmDelegate,
                keyDelegate,
                signatureDelegate,
                gridOffsetMsDelegate,
                notesDelegate
            )
        },
        dismissButton = { SongMetadataDialogLambda22(onDismiss) },
        title = { Text("Editar metadata") },
        text = {
            SongMetadataDialogLambda23(
                titleDelegate,
                artistDelegate,
                bpmDelegate,
                keyDelegate,
                signatureDelegate,
                song,
                gridOffsetMsDelegate,
                notesDelegate
            )
        }
    )
}

/**
 * These helpers only read or write the state value. Writing it recomposes the field that reads it,
 * and the save button reads the latest value when clicked.
 */
private fun songMetadataDialogTitleGet(titleDelegate: MutableState<String>): String = titleDelegate.value

private fun songMetadataDialogTitleSet(titleDelegate: MutableState<String>, value: String) {
    titleDelegate.value = value
}

private fun songMetadataDialogArtistGet(artistDelegate: MutableState<String>): String = artistDelegate.value

private fun songMetadataDialogArtistSet(artistDelegate: MutableState<String>, value: String) {
    artistDelegate.value = value
}

private fun songMetadataDialogBpmGet(bpmDelegate: MutableState<String>): String = bpmDelegate.value

private fun songMetadataDialogBpmSet(bpmDelegate: MutableState<String>, value: String) {
    bpmDelegate.value = value
}

private fun songMetadataDialogKeyGet(keyDelegate: MutableState<String>): String = keyDelegate.value

private fun songMetadataDialogKeySet(keyDelegate: MutableState<String>, value: String) {
    keyDelegate.value = value
}

private fun songMetadataDialogSignatureGet(signatureDelegate: MutableState<String>): String = signatureDelegate.value

private fun songMetadataDialogSignatureSet(signatureDelegate: MutableState<String>, value: String) {
    signatureDelegate.value = value
}

private fun songMetadataDialogGridOffsetMsGet(gridOffsetMsDelegate: MutableState<String>): String =
    gridOffsetMsDelegate.value

private fun songMetadataDialogGridOffsetMsSet(gridOffsetMsDelegate: MutableState<String>, value: String) {
    gridOffsetMsDelegate.value = value
}

private fun songMetadataDialogNotesGet(notesDelegate: MutableState<String>): String = notesDelegate.value

private fun songMetadataDialogNotesSet(notesDelegate: MutableState<String>, value: String) {
    notesDelegate.value = value
}

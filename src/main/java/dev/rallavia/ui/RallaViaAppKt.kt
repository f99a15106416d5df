package dev.rallavia.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.R
import dev.rallavia.automation.AutomationProgram
import dev.rallavia.model.SongEntity
import dev.rallavia.pad.PadKey
import dev.rallavia.ui.components.GridOffsetCalibrator
import dev.rallavia.ui.screens.CloudBrowserDialog
import dev.rallavia.ui.screens.SectionEditorDialog

/**
 * Root composable: collects every view model flow, keeps the navigation and dialog state, and
 * draws all dialogs after the Scaffold so they can appear over any screen
 */
@Composable
fun RallaViaApp(viewModel: RallaViaViewModel) {
    // Collection pauses while the lifecycle is below STARTED. The State holders, not their values,
    // are passed down, so a change is only read where .value is accessed
    val songs = viewModel.songs.collectAsStateWithLifecycle()
    val setlists = viewModel.setlists.collectAsStateWithLifecycle()
    val player = viewModel.player.collectAsStateWithLifecycle()
    val arrangement = viewModel.arrangementState.collectAsStateWithLifecycle()
    val outputs = viewModel.outputs.collectAsStateWithLifecycle()
    val settings = viewModel.settings.collectAsStateWithLifecycle()
    val importState = viewModel.importState.collectAsStateWithLifecycle()
    val guidePackState = viewModel.guidePackState.collectAsStateWithLifecycle()
    val nativeGuideState = viewModel.nativeGuideState.collectAsStateWithLifecycle()
    val sessionRecoveryState = viewModel.sessionRecoveryState.collectAsStateWithLifecycle()
    val backupState = viewModel.backupState.collectAsStateWithLifecycle()
    val stagePackState = viewModel.stagePackState.collectAsStateWithLifecycle()
    val libraryActionState = viewModel.libraryActionState.collectAsStateWithLifecycle()
    val selectedSetlist = viewModel.selectedSetlist.collectAsStateWithLifecycle()
    val setlistLiveState = viewModel.setlistLiveState.collectAsStateWithLifecycle()
    val padBank = viewModel.padBank.collectAsStateWithLifecycle()
    val padRuntime = viewModel.padRuntime.collectAsStateWithLifecycle()
    val automationPrograms = viewModel.automationPrograms.collectAsStateWithLifecycle()
    val automationRuntime = viewModel.automationRuntime.collectAsStateWithLifecycle()

    // Automation program of the loaded song, or an empty one
    val automationProgram = player.value.song?.id?.let { automationPrograms.value[it] } ?: AutomationProgram()

    // Only the current screen and the two editor flags survive recreation. The song and pad fields
    // below use plain remember, so their dialogs close and pending picks are lost on recreation
    val screen = rememberSaveable { mutableStateOf(MainScreen.LIBRARY) }
    val editingSong = remember { mutableStateOf<SongEntity?>(null) }
    val deletingSong = remember { mutableStateOf<SongEntity?>(null) }
    val pendingStagePackExportSong = remember { mutableStateOf<SongEntity?>(null) }
    val cloudBrowserOpen = rememberSaveable { mutableStateOf(false) }
    val sectionEditorOpen = rememberSaveable { mutableStateOf(false) }
    val padImportRunning = remember { mutableStateOf(false) }
    val padImportError = remember { mutableStateOf<String?>(null) }
    // Key that the next pad import is assigned to. importPadSource reads it when the picker
    // returns
    val pendingPadSourceKey = remember { mutableStateOf(PadKey.C) }

    // A null uri means the picker was cancelled, so nothing is imported
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.importZip(uri)
        }
    }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            viewModel.importFolder(uri)
        }
    }
    // An empty list means the picker was cancelled
    val filesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            viewModel.importFiles(uris)
        }
    }
    val stagePackImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.importStagePack(uri)
        }
    }
    // The uri is forwarded even when null, so the cancel case and the pending song are handled
    // inside exportStagePackTo
    val stagePackExportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            exportStagePackTo(viewModel, pendingStagePackExportSong, uri)
        }
    val guidePackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.installGuidePack(uri)
        }
    }
    val backupFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            viewModel.createLibraryBackup(uri)
        }
    }
    val restoreBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.restoreLibraryBackup(uri)
        }
    }
    // Same pattern: a null uri and the running and error flags are left to importPadSource
    val padLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        importPadSource(viewModel, padImportRunning, padImportError, pendingPadSourceKey, uri)
    }

    // Performance lock limits the reachable screens
    val availableScreens = if (settings.value.performanceLock) {
        // ADVANCED stays reachable under the lock but is never in the bottom bar, because it is
        // filtered out below
        listOf(MainScreen.PLAYER, MainScreen.PADS, MainScreen.MIXER, MainScreen.ADVANCED, MainScreen.SETTINGS)
    } else {
        MainScreen.entries.toList()
    }
    val navigationScreens = availableScreens.filter { it != MainScreen.ADVANCED }

    // Keyed on the lock flag only, so it also runs on first composition. A restored screen that
    // the lock hides is then moved to PLAYER
    LaunchedEffect(settings.value.performanceLock) {
        if (!availableScreens.contains(screen.value)) {
            screen.value = MainScreen.PLAYER
        }
    }
    // Reapplies the saved click bus on start and whenever the setting changes
    LaunchedEffect(settings.value.clickBus) {
        viewModel.applyPersistedClickBus(settings.value.clickBus)
    }
    // Restarts whenever the outputs value compares unequal to the last one, and also runs once on
    // start
    LaunchedEffect(outputs.value) {
        viewModel.handleOutputDevicesChanged(outputs.value)
    }

    // Safe drawing insets are applied once here, so the bar and content stay clear of system bars
    // and cutouts
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        bottomBar = { RallaViaNavigationBar(screen, player, viewModel, navigationScreens) },
    ) { padding ->
        RallaViaScreenContent(
            zipLauncher,
            folderLauncher,
            filesLauncher,
            stagePackImportLauncher,
            cloudBrowserOpen,
            viewModel,
            screen,
            stagePackExportLauncher,
            padLauncher,
            automationProgram,
            sectionEditorOpen,
            guidePackLauncher,
            backupFolderLauncher,
            restoreBackupLauncher,
            songs,
            editingSong,
            pendingStagePackExportSong,
            deletingSong,
            setlists,
            selectedSetlist,
            player,
            arrangement,
            setlistLiveState,
            padBank,
            padRuntime,
            padImportRunning,
            padImportError,
            pendingPadSourceKey,
            nativeGuideState,
            automationRuntime,
            settings,
            guidePackState,
            outputs,
            backupState,
            padding,
        )
    }

    if (cloudBrowserOpen.value) {
        CloudBrowserDialog(
            { cloudBrowserOpen.value = false },
            viewModel::importZip,
            viewModel::importFiles,
        )
    }

    if (sectionEditorOpen.value) {
        // Sections and the playback position come from live player state, so the editor follows
        // the song while it plays
        player.value.song?.let { song ->
            SectionEditorDialog(
                song,
                player.value.sections,
                player.value.positionMs,
                player.value.durationMs,
                player.value.isPlaying,
                viewModel::saveSection,
                viewModel::deleteSection,
                { sectionEditorOpen.value = false },
            )
        } ?: run {
            // No song loaded: nothing to edit
            sectionEditorOpen.value = false
        }
    }

    deletingSong.value?.let { song ->
        AlertDialog(
            onDismissRequest = { deletingSong.value = null },
            confirmButton = {
                TextButton(onClick = { confirmDeleteSong(viewModel, song, deletingSong) }) {
                    Text("Eliminar")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingSong.value = null }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Eliminar canción") },
            text = {
                Column {
                    Text(
                        stringResource(R.string.delete_song_message, song.title),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        stringResource(R.string.delete_song_files_note),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    if (sessionRecoveryState.value.recovered) {
        AlertDialog(
            onDismissRequest = viewModel::dismissSessionRecovery,
            confirmButton = { SessionRecoveryConfirmButton(viewModel) },
            title = { Text("Sesión recuperada") },
            text = { SessionRecoveryText(sessionRecoveryState) },
        )
    }

    // No buttons and an empty dismiss handler: back and outside taps do nothing. The dialog
    // disappears only when running turns false
    if (stagePackState.value.running) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Stage pack") },
            text = { StagePackProgressText(stagePackState) },
        )
    }

    stagePackState.value.exported?.let { exported ->
        AlertDialog(
            onDismissRequest = viewModel::dismissStagePackState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissStagePackState) {
                    Text("OK")
                }
            },
            title = { Text("Stage pack exportado") },
            text = {
                Text(exported.title + "\n" + exported.fileName + "\n" + exported.files + " archivos")
            },
        )
    }

    // The stage pack state is cleared before loading, so this dialog is gone when the player
    // screen opens
    stagePackState.value.imported?.let { imported ->
        AlertDialog(
            onDismissRequest = viewModel::dismissStagePackState,
            confirmButton = {
                Button(onClick = {
                    viewModel.dismissStagePackState()
                    viewModel.loadSong(imported.importedSongId)
                    screen.value = MainScreen.PLAYER
                }) {
                    Text("Abrir")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissStagePackState) {
                    Text("Cerrar")
                }
            },
            title = { Text("Stage pack importado") },
            text = {
                Text(
                    imported.title + "\n" + imported.tracks + " pistas \u00b7 " + imported.sections +
                        " secciones \u00b7 " + imported.files + " archivos"
                )
            },
        )
    }

    stagePackState.value.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::dismissStagePackState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissStagePackState) {
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(error, color = MaterialTheme.colorScheme.error) },
        )
    }

    // Same non-dismissable progress dialog as the stage pack one
    if (importState.value.running) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Importando") },
            text = { ImportProgressText(importState) },
        )
    }

    // Fields are keyed by songId, so a new import result resets them, while edits to the same
    // result survive recreation. The empty dismiss handler leaves only Guardar or Cerrar to close
    // the dialog
    importState.value.result?.let { result ->
        val title = rememberSaveable(result.songId) { mutableStateOf(result.title) }
        val artist = rememberSaveable(result.songId) { mutableStateOf(result.artist) }
        // A missing BPM becomes an empty field rather than "null"
        val bpm = rememberSaveable(result.songId) { mutableStateOf(result.bpm?.toString() ?: "") }
        val songKey = rememberSaveable(result.songId) { mutableStateOf(result.key ?: "") }
        val timeSignature = rememberSaveable(result.songId) { mutableStateOf(result.timeSignature) }
        // The offset is held as text so the field can hold partial input. It is parsed when used
        val gridOffset = rememberSaveable(result.songId) { mutableStateOf(result.gridOffsetMs.toString()) }
        val notes = rememberSaveable(result.songId) { mutableStateOf(result.notes) }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = {
                    saveImportedMetadata(
                        viewModel,
                        result,
                        title,
                        artist,
                        bpm,
                        songKey,
                        timeSignature,
                        gridOffset,
                        notes,
                        screen,
                    )
                }) {
                    Text("Guardar")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissImportState) {
                    Text("Cerrar")
                }
            },
            title = { Text("Importación completada") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        stringResource(
                            R.string.import_summary,
                            result.tracksDetected,
                            if (result.clickDetected) stringResource(R.string.yes) else stringResource(R.string.no),
                            if (result.guideDetected) stringResource(R.string.yes) else stringResource(R.string.no),
                        )
                    )
                    // One warning per line, shown only when there are any
                    if (result.warnings.isNotEmpty()) {
                        Text(
                            result.warnings.joinToString("\n"),
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Título") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = artist.value,
                        onValueChange = { artist.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Artista") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = bpm.value,
                        onValueChange = { bpm.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("BPM") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = songKey.value,
                        onValueChange = { songKey.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Tonalidad") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = timeSignature.value,
                        onValueChange = { timeSignature.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Compás") },
                        singleLine = true,
                    )
                    // Unparseable offset text falls back to the detected offset. The BPM accepts a
                    // decimal comma: "120,5" gives 120.5, and empty or invalid text gives null
                    GridOffsetCalibrator(
                        result.gridOffsetMs,
                        gridOffset.value.toLongOrNull() ?: result.gridOffsetMs,
                        { gridOffset.value = it.toString() },
                        true,
                        bpm.value.trim().replace(',', '.').toDoubleOrNull(),
                    )
                    OutlinedTextField(
                        value = notes.value,
                        onValueChange = { notes.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Notas") },
                    )
                }
            },
        )
    }

    // saveSongMetadata receives the state holder along with the edited values
    editingSong.value?.let { song ->
        SongMetadataDialog(
            song,
            { editingSong.value = null },
            { title, artist, bpm, key, timeSignature, gridOffset, notes ->
                saveSongMetadata(viewModel, song, editingSong, title, artist, bpm, key, timeSignature, gridOffset, notes)
            },
        )
    }

    // Import errors use their own dialog. The result and progress dialogs above are driven by
    // separate fields of the same state
    importState.value.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::dismissImportState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissImportState) {
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(error, color = MaterialTheme.colorScheme.error) },
        )
    }

    libraryActionState.value.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::dismissLibraryActionState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissLibraryActionState) {
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(error, color = MaterialTheme.colorScheme.error) },
        )
    }

    // The progress dialog for backup and restore cannot be dismissed either. The title and text
    // come from the backup state
    if (backupState.value.running) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { BackupProgressTitle(backupState) },
            text = { BackupProgressText(backupState) },
        )
    }

    // The result, restore and error dialogs each check their own field. All of them clear through
    // dismissBackupState
    backupState.value.backupResult?.let { backupResult ->
        AlertDialog(
            onDismissRequest = viewModel::dismissBackupState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissBackupState) {
                    Text("OK")
                }
            },
            title = { Text("Copia de seguridad") },
            text = {
                Text(
                    stringResource(
                        R.string.backup_complete_summary,
                        backupResult.songs,
                        backupResult.setlists,
                        backupResult.fileName,
                    )
                )
            },
        )
    }

    backupState.value.restoreResult?.let { restoreResult ->
        AlertDialog(
            onDismissRequest = viewModel::dismissBackupState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissBackupState) {
                    Text("OK")
                }
            },
            title = { Text("Restauración completada") },
            text = {
                Text(
                    stringResource(
                        R.string.backup_restore_complete_summary,
                        restoreResult.songs,
                        restoreResult.setlists,
                        restoreResult.files,
                    )
                )
            },
        )
    }

    backupState.value.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::dismissBackupState,
            confirmButton = {
                TextButton(onClick = viewModel::dismissBackupState) {
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(error, color = MaterialTheme.colorScheme.error) },
        )
    }
}

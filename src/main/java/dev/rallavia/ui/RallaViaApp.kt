/*
 * Builds the root Compose UI on top of RallaViaViewModel. RallaViaApp collects every view-model
 * flow as lifecycle-aware state, keeps the local UI state (current screen, open dialogs, pending
 * picker targets) and registers the system file pickers. It reads that state and passes the values
 * down to AppContent, which shows one screen per MainScreen value and wires its callbacks to
 * view-model methods, while RallaViaNavigationBar switches screens. Long jobs (import, stage pack,
 * backup) report through view-model state, which this file turns into progress dialogs that ignore
 * dismiss requests, then into result or error dialogs that close through the matching dismiss
 * call. Picker flows that need context across the system picker first store it in a MutableState
 * (the song to export, the pad key to fill), and the picker callback reads it back.
 */
package dev.rallavia.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.R
import dev.rallavia.arrangement.ArrangementRuntimeState
import dev.rallavia.audio.AudioDeviceManager
import dev.rallavia.audio.PlayerState
import dev.rallavia.automation.AutomationController
import dev.rallavia.automation.AutomationProgram
import dev.rallavia.backup.BackupStage
import dev.rallavia.importer.ImportStage
import dev.rallavia.importer.SongImporter
import dev.rallavia.model.SetlistBundle
import dev.rallavia.model.SetlistEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.pad.PadBank
import dev.rallavia.pad.PadController
import dev.rallavia.pad.PadKey
import dev.rallavia.settings.AppSettingsRepository
import dev.rallavia.stagepack.StagePackManager
import dev.rallavia.stagepack.StagePackStage
import dev.rallavia.ui.components.GridOffsetCalibrator
import dev.rallavia.ui.components.StageGlyph
import dev.rallavia.ui.components.StageMiniTransport
import dev.rallavia.ui.screens.AdvancedShowControlScreen
import dev.rallavia.ui.screens.CloudBrowserDialog
import dev.rallavia.ui.screens.LibraryScreen
import dev.rallavia.ui.screens.LiveWorkspaceScreen
import dev.rallavia.ui.screens.MixerScreen
import dev.rallavia.ui.screens.PadGridScreen
import dev.rallavia.ui.screens.SectionEditorDialog
import dev.rallavia.ui.screens.SetlistsScreen
import dev.rallavia.ui.screens.SettingsScreen

@Composable
fun RallaViaApp(viewModel: RallaViaViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default. Reading .value inside a composable scope subscribes that scope, so where each value
    // below is read decides which part recomposes when a flow emits.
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

    // The current screen and the two dialog-open flags use rememberSaveable, so they survive
    // configuration changes and saved-state restore. The song being edited or deleted, the pending
    // export song and the pad import flags use remember, so they start again from their initial
    // values whenever this composition is recreated.
    val screen = rememberSaveable { mutableStateOf(MainScreen.LIBRARY) }
    val editingSong = remember { mutableStateOf<SongEntity?>(null) }
    val deletingSong = remember { mutableStateOf<SongEntity?>(null) }
    val pendingStagePackExportSong = remember { mutableStateOf<SongEntity?>(null) }
    val cloudBrowserOpen = rememberSaveable { mutableStateOf(false) }
    val sectionEditorOpen = rememberSaveable { mutableStateOf(false) }
    // Pad import progress and its last error are local UI state, not view-model state.
    // onPadFilePicked raises the running flag and clears the error before calling importPad, and
    // its completion callback writes both back. PadGridScreen only displays them.
    val padImportRunning = remember { mutableStateOf(false) }
    val padImportError = remember { mutableStateOf<String?>(null) }
    // Key that the next pad import is assigned to. onPadFilePicked reads it when the picker
    // returns
    val pendingPadSourceKey = remember { mutableStateOf<PadKey?>(PadKey.C) }

    // Each launcher is registered on every composition through rememberLauncherForActivityResult.
    // The OpenDocument contract takes an array of MIME types. A cancelled picker hands back null,
    // which these callbacks ignore, so the view model is only called with a real document.
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.importZip(uri)
        }
    }
    // OpenDocumentTree returns a folder tree uri, so importFolder receives a directory rather than
    // a single file. AppContent launches it with null, so no starting folder is suggested.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            viewModel.importFolder(uri)
        }
    }
    // OpenMultipleDocuments reports a cancel as an empty list rather than null, so the guard is
    // isNotEmpty. Picking three files passes all three uris to importFiles in a single call.
    val filesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            viewModel.importFiles(uris)
        }
    }
    // Stage pack files come through the same OpenDocument contract. Progress and the outcome then
    // arrive through stagePackState and are shown by the stage pack dialogs further down.
    val stagePackImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.importStagePack(uri)
        }
    }
    // The uri is forwarded even when null, so the cancel case and the pending song are handled
    // inside onStagePackExportPicked
    val stagePackExportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            viewModel.onStagePackExportPicked(pendingStagePackExportSong, uri)
        }
    // A chosen guide pack goes straight to installGuidePack. No dialog in this file reads
    // guidePackState; it is only passed to the settings screen.
    val guidePackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.installGuidePack(uri)
        }
    }
    // The backup is written into a folder the user picks, so a tree picker is used. The settings
    // screen's export action launches it with null.
    val backupFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            viewModel.createLibraryBackup(uri)
        }
    }
    // Restore reads one archive document. While it runs, backupState.running is true and the
    // backup progress dialog below takes over.
    val restoreBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.restoreLibraryBackup(uri)
        }
    }
    // Same pattern: a null uri and the running and error flags are left to onPadFilePicked
    val padLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        viewModel.onPadFilePicked(padImportRunning, padImportError, pendingPadSourceKey, uri)
    }

    // Performance lock limits the reachable screens
    val availableScreens = if (settings.value.performanceLock) {
        // When locked, only these five screens are allowed, so LIBRARY and SETLISTS cannot be
        // reached. ADVANCED stays allowed but can only be reached through the player/advanced
        // toggle, because navigationScreens leaves it out.
        listOf(MainScreen.PLAYER, MainScreen.PADS, MainScreen.MIXER, MainScreen.ADVANCED, MainScreen.SETTINGS)
    } else {
        MainScreen.entries.toList()
    }
    // ADVANCED is never a bottom bar item. While ADVANCED is showing, no bar item is marked
    // selected, because every item compares against its own screen.
    val navigationScreens = availableScreens.filter { it != MainScreen.ADVANCED }

    // Keyed on the lock flag, this runs at first composition and each time the lock changes.
    // Example: the user is on LIBRARY and turns the lock on; LIBRARY is not in the locked list, so
    // the screen falls back to PLAYER. Turning the lock off never moves the screen, because every
    // entry is then available.
    LaunchedEffect(settings.value.performanceLock) {
        if (!availableScreens.contains(screen.value)) {
            screen.value = MainScreen.PLAYER
        }
    }
    // Pushes the persisted click bus into the view model at first composition and again whenever
    // the stored setting changes, so the view model stays in step with the value in the settings
    // repository.
    LaunchedEffect(settings.value.clickBus) {
        viewModel.applyPersistedClickBus(settings.value.clickBus)
    }
    // outputs is a list, so the effect restarts whenever an emitted list differs by equality, for
    // example when a device is added and the list grows by one entry. handleOutputDevicesChanged
    // then receives the whole new list.
    LaunchedEffect(outputs.value) {
        viewModel.handleOutputDevicesChanged(outputs.value)
    }

    // The scaffold applies the safe-drawing insets to itself and hands its content padding to
    // AppContent. Every value is read here through the read helpers, so this content lambda
    // recomposes when any of them changes. The callbacks passed down only write local state or
    // start a picker.
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        bottomBar = { RallaViaNavigationBar(screen, player, viewModel, navigationScreens) },
    ) { padding ->
        AppContent(
            screen.readScreen(),
            songs.readSongs(),
            setlists.readSetlists(),
            player.readPlayer(),
            outputs.readOutputs(),
            viewModel,
            { screen.writeScreen(it) },
            { cloudBrowserOpen.writeCloudBrowserOpen(true) },
            { editingSong.writeEditingSong(it) },
            { onExportSongChosen(stagePackExportLauncher, viewModel, pendingStagePackExportSong, it) },
            { deletingSong.writeDeletingSong(it) },
            zipLauncher,
            folderLauncher,
            filesLauncher,
            stagePackImportLauncher,
            arrangement.readArrangement(),
            automationProgram,
            automationRuntime.readAutomationRuntime(),
            nativeGuideState.readNativeGuideState(),
            settings.readSettings(),
            guidePackState.readGuidePackState(),
            { sectionEditorOpen.writeSectionEditorOpen(it) },
            selectedSetlist.readSelectedSetlist(),
            setlistLiveState.readSetlistLiveState(),
            padBank.readPadBank(),
            padRuntime.readPadRuntime(),
            padImportRunning.readPadImportRunning(),
            padImportError.readPadImportError(),
            { onPadSourceChosen(padLauncher, pendingPadSourceKey, it) },
            guidePackLauncher,
            backupFolderLauncher,
            restoreBackupLauncher,
            backupState.readBackupState(),
            padding,
        )
    }

    // The cloud browser gets the same importZip and importFiles entry points as the local pickers,
    // so imports started from it show the same import progress, result and error dialogs. Its
    // close callback only clears the flag.
    if (cloudBrowserOpen.value) {
        CloudBrowserDialog(
            { cloudBrowserOpen.value = false },
            viewModel::importZip,
            viewModel::importFiles,
        )
    }

    // The editor is built from the live player state (sections, position, duration, playing flag)
    // on every recomposition, and its save and delete callbacks go straight to the view model. The
    // open flag is cleared only by the editor's close callback or by the fallback below.
    if (sectionEditorOpen.value) {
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

    // The song to delete is held in deletingSong. Cancel and an outside tap clear it. The confirm
    // button goes through onDeleteSongConfirmed, which also clears it before calling deleteSong.
    deletingSong.value?.let { song ->
        AlertDialog(
            onDismissRequest = { deletingSong.value = null },
            confirmButton = {
                TextButton(onClick = { onDeleteSongConfirmed(viewModel, song, deletingSong) }) {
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

    // An outside tap calls dismissSessionRecovery, while the dialog's only button calls
    // recoverLiveSessionAsStop. The dialog is shown for as long as the view model reports
    // recovered as true.
    if (sessionRecoveryState.value.recovered) {
        AlertDialog(
            onDismissRequest = viewModel::dismissSessionRecovery,
            confirmButton = { sessionRecoveryAction(viewModel) },
            title = { Text("Sesión recuperada") },
            text = { sessionRecoveryBanner(sessionRecoveryState) },
        )
    }

    // While a stage pack job runs, the dialog has an empty dismiss handler and no buttons. Back
    // presses and outside taps are therefore ignored, and the dialog disappears only when running
    // turns false.
    if (stagePackState.value.running) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Stage pack") },
            text = { stagePackProgressPanel(stagePackState) },
        )
    }

    // exported, imported and error each have their own dialog, shown while the matching nullable
    // field is set, and all three close through dismissStagePackState. This summary puts title,
    // file name and file count on separate lines.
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

    // Abrir dismisses the state first, then loads the song by the id captured in imported, then
    // switches to the player. Because the lambda captured imported, the id is still available
    // after the state is cleared.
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

    // Stage pack errors are shown in the error colour until dismissStagePackState clears them.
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

    // Follows the same pattern as the stage pack progress dialog: no dismissal and no buttons
    // while running is true. ImportProgressSection reads the progress itself.
    if (importState.value.running) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Importando") },
            text = { ImportProgressSection(importState) },
        )
    }

    // The editable copies are keyed on result.songId, so a later import with a different id starts
    // from that result's detected values, while a rotation keeps what the user typed. A BPM or key
    // that was not detected starts as empty text, and the offset starts as its number in text
    // form.
    importState.value.result?.let { result ->
        val title = rememberSaveable(result.songId) { mutableStateOf(result.title) }
        val artist = rememberSaveable(result.songId) { mutableStateOf(result.artist) }
        val bpm = rememberSaveable(result.songId) { mutableStateOf(result.bpm?.toString() ?: "") }
        val songKey = rememberSaveable(result.songId) { mutableStateOf(result.key ?: "") }
        val timeSignature = rememberSaveable(result.songId) { mutableStateOf(result.timeSignature) }
        val gridOffset = rememberSaveable(result.songId) { mutableStateOf(result.gridOffsetMs.toString()) }
        val notes = rememberSaveable(result.songId) { mutableStateOf(result.notes) }
        // onDismissRequest is empty, so the summary can only be left through Guardar, which saves
        // and opens the player, or Cerrar, which only calls dismissImportState and saves nothing.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = {
                    saveImportedSong(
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
                    // The summary string receives the number of detected tracks and the localised
                    // yes or no text for the click and guide detection flags.
                    Text(
                        stringResource(
                            R.string.import_summary,
                            result.tracksDetected,
                            if (result.clickDetected) stringResource(R.string.yes) else stringResource(R.string.no),
                            if (result.guideDetected) stringResource(R.string.yes) else stringResource(R.string.no),
                        )
                    )
                    // Warnings are shown only when at least one exists, joined one per line in the
                    // tertiary colour.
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
                    // The calibrator receives: the detected offset; the typed offset, or the
                    // detected one when the text is not a whole number (so "12x" falls back); a
                    // writer that stores the chosen offset back as text; a fixed true flag; and
                    // the BPM parsed after trimming and replacing a comma with a dot. For example,
                    // " 98,5" gives 98.5, while "noventa" gives null.
                    GridOffsetCalibrator(
                        result.gridOffsetMs,
                        gridOffset.value.toLongOrNull() ?: result.gridOffsetMs,
                        { gridOffset.value = it.toString() },
                        true,
                        bpm.value.trim().replace(',', '.').toDoubleOrNull(),
                    )
                    // Notes is the only field in this form without singleLine, so it can hold
                    // several lines.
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

    // saveEditedSong receives the state holder along with the edited values
    editingSong.value?.let { song ->
        SongMetadataDialog(
            song,
            { editingSong.value = null },
            { title, artist, bpm, key, timeSignature, gridOffset, notes ->
                saveEditedSong(viewModel, song, editingSong, title, artist, bpm, key, timeSignature, gridOffset, notes)
            },
        )
    }

    // Import errors have a separate dialog on importState.error. Both this dialog and the result
    // dialog close through dismissImportState.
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

    // Errors reported in libraryActionState are shown here until dismissLibraryActionState clears
    // them. This state has no progress dialog in this file.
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

    // The title picks restore or create wording from backupState.operation. Like the other
    // progress dialogs, this one cannot be dismissed while running is true.
    if (backupState.value.running) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { BackupRunningTitle(backupState) },
            text = { BackupProgressSection(backupState) },
        )
    }

    // A finished backup shows the song count, the setlist count and the archive file name.
    // backupResult and restoreResult have separate dialogs, but both close through
    // dismissBackupState.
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

    // The restore summary reports the number of songs, setlists and files that were restored.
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

    // Backup and restore errors share this one dialog, closed through dismissBackupState.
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

// Main content of the app: the mini transport, the advanced/player
// toggle button and the navigation bar.
@Composable
private fun RallaViaNavigationBar(
    screenState: MutableState<MainScreen>,
    playerState: State<PlayerState>,
    viewModel: RallaViaViewModel,
    navigationScreens: List<MainScreen>,
) {
    // The bottom bar stacks up to three rows in this order: the mini transport, the
    // player/advanced toggle and the navigation bar. The first two rows appear only in some
    // states.
    Column {
        // The mini transport appears whenever a song is loaded and the player screen is not
        // showing, ADVANCED included. Its controls are disabled while a crossfade is in progress,
        // and tapping it opens PLAYER.
        playerState.value.song?.let { song ->
            if (screenState.value != MainScreen.PLAYER) {
                StageMiniTransport(
                    title = song.title,
                    positionMs = playerState.value.positionMs,
                    durationMs = playerState.value.durationMs,
                    isPlaying = playerState.value.isPlaying,
                    enabled = !playerState.value.crossfadeInProgress,
                    onOpen = { screenState.value = MainScreen.PLAYER },
                    onPlayPause = viewModel::playPause,
                    onStop = viewModel::stop,
                )
            }
        }
        // The toggle flips between PLAYER and ADVANCED, and its label names the destination: on
        // PLAYER it shows the advanced options label, on ADVANCED the live workspace label.
        if (screenState.value == MainScreen.PLAYER || screenState.value == MainScreen.ADVANCED) {
            TextButton(
                onClick = { screenState.value = if (screenState.value == MainScreen.PLAYER) MainScreen.ADVANCED else MainScreen.PLAYER },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (screenState.value == MainScreen.PLAYER) {
                        stringResource(R.string.advanced_options)
                    } else {
                        stringResource(R.string.live_workspace)
                    },
                )
            }
        }
        // Items follow the order of navigationScreens, that is, the MainScreen entry order
        // filtered by the lock. Tapping an item only writes the screen state.
        NavigationBar {
            navigationScreens.forEach { screen ->
                NavigationBarItem(
                    selected = screenState.value == screen,
                    onClick = { screenState.value = screen },
                    icon = { StageGlyph(screen.icon, null) },
                    label = { Text(stringResource(screen.labelRes)) },
                )
            }
        }
    }
}

// Launcher callbacks for export, pad and delete actions, and the session recovery banner,
// the action button and the stage pack progress panel.
private fun onExportSongChosen(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: RallaViaViewModel,
    pendingStagePackExportSong: MutableState<SongEntity?>,
    song: SongEntity,
) {
    // The song is stored before the picker opens, because the CreateDocument result carries only a
    // uri. onStagePackExportPicked reads the song back. The suggested file name comes from the
    // view model.
    pendingStagePackExportSong.writePendingStagePackExportSong(song)
    exportLauncher.launch(viewModel.stagePackSuggestedFileName(song))
}


private fun onPadSourceChosen(
    padLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pendingPadSourceKey: MutableState<PadKey?>,
    sourceKey: PadKey,
) {
    // The picker accepts any audio MIME type. Choosing a pad for a key overwrites the previous
    // pending key, which starts out as C.
    pendingPadSourceKey.writePendingPadSourceKey(sourceKey)
    padLauncher.launch(arrayOf("audio/*"))
}


private fun onDeleteSongConfirmed(
    viewModel: RallaViaViewModel,
    deleting: SongEntity,
    deletingSong: MutableState<SongEntity?>,
) {
    // Clearing deletingSong closes the dialog in the same click. The song passed to deleteSong is
    // the captured parameter, so clearing the state first does not lose it.
    deletingSong.writeDeletingSong(null)
    viewModel.deleteSong(deleting)
}


@Composable
private fun sessionRecoveryBanner(sessionRecoveryState: State<RallaViaViewModel.SessionRecoveryUiState>) {
    Column {
        // A missing song title is shown as a dash. The setlist line below is skipped when
        // setlistName is null.
        Text(
            text = stringResource(
                id = R.string.session_recovered_song,
                sessionRecoveryState.readSessionRecoveryState().songTitle ?: "—",
            ),
            fontWeight = FontWeight.SemiBold,
        )
        sessionRecoveryState.readSessionRecoveryState().setlistName?.let { setlistName ->
            Text(text = stringResource(id = R.string.session_recovered_setlist, setlistName))
        }
        // The closing note is always shown, in the muted colour, under the song and setlist lines.
        Text(
            text = stringResource(id = R.string.session_recovered_safe_stop),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}


@Composable
private fun sessionRecoveryAction(viewModel: RallaViaViewModel) {
    // The click lambda is remembered per view-model instance, so recomposition passes the same
    // lambda to the button.
    val onClick = remember(viewModel) { { viewModel.recoverLiveSessionAsStop() } }
    TextButton(
        onClick = onClick,
        content = { Text(text = stringResource(id = R.string.close)) },
    )
}


@Composable
private fun stagePackProgressPanel(stagePackState: State<StagePackManager.State>) {
    Column {
        // The percent text, bar, stage label and optional detail all read the same State, and
        // percent and fraction come from the same progress object.
        Text(
            text = "${stagePackState.readStagePackState().progress.percent}%",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The fraction is wrapped in a lambda remembered per State holder. The lambda form of
        // LinearProgressIndicator calls it while drawing, so the fraction itself is read at draw
        // time.
        val fraction = remember(stagePackState) {
            { stagePackState.readStagePackState().progress.fraction }
        }
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
        // The stage label comes from stagePackStageLabel. The detail line below appears only when
        // the progress carries a detail text.
        Text(
            text = stagePackStageLabel(stagePackState.readStagePackState().progress.stage),
            fontWeight = FontWeight.SemiBold,
        )
        stagePackState.readStagePackState().progress.detail?.let { detail ->
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Import and backup progress sections, the import form's field state accessors and the
// callbacks that save song metadata and update screen and editing state.
// Declared elsewhere in this file:
//   private fun State<RallaViaViewModel.ImportUiState>.readImportState(): RallaViaViewModel.ImportUiState
//   private fun State<RallaViaViewModel.BackupUiState>.readBackupState(): RallaViaViewModel.BackupUiState
//   private fun MutableState<MainScreen>.writeScreen(next: MainScreen)
//   private fun MutableState<SongEntity?>.writeEditingSong(next: SongEntity?)
//   @Composable private fun importStageLabel(stage: ImportStage): String
//   @Composable private fun backupStageLabel(stage: BackupStage): String

@Composable
private fun ImportProgressSection(importState: State<RallaViaViewModel.ImportUiState>) {
    Column {
        // Shows the percent formatted through import_progress_percent, then a bar whose progress
        // lambda reads the fraction at draw time, then the stage label and any detail text.
        Text(stringResource(R.string.import_progress_percent, importState.readImportState().progress.percent), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        LinearProgressIndicator(
            progress = {
                importState.readImportState().progress.fraction
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
        Text(importStageLabel(importState.readImportState().progress.stage), fontWeight = FontWeight.SemiBold)
        importState.readImportState().progress.detail?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Each get/set pair below only reads or replaces one import form field. saveImportedSong reads all
 * seven through the getters when Guardar is clicked.
 */
private fun importTitleOf(title: MutableState<String>): String = title.value

private fun setImportTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun importArtistOf(artist: MutableState<String>): String = artist.value

private fun setImportArtist(artist: MutableState<String>, value: String) {
    artist.value = value
}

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

/**
 * Saves the edited import form under the imported song id, then opens the player and clears the
 * import state.
 */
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
    // Every field is passed as raw text, so turning the BPM or grid offset text into numbers, and
    // handling blanks, is left to saveSongMetadata. The trailing true is an extra argument that
    // saveEditedSong does not pass.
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
    // Both writes happen in one click handler, so the next frame shows the player with the import
    // result dialog already gone.
    screen.writeScreen(MainScreen.PLAYER)
    viewModel.dismissImportState()
}

/**
 * Saves the metadata dialog's values for an existing song by its id, then closes the dialog by
 * clearing editingSong. Unlike saveImportedSong, it leaves the current screen unchanged.
 */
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
    editingSong.writeEditingSong(null)
}

@Composable
private fun BackupRunningTitle(backupState: State<RallaViaViewModel.BackupUiState>) {
    // Any operation other than RESTORE uses the create title.
    Text(
        stringResource(
            if (backupState.readBackupState().operation == RallaViaViewModel.BackupOperation.RESTORE) {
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
        // Mirrors ImportProgressSection but reads the backup state and uses the backup resources
        // for percent and stage text.
        Text(stringResource(R.string.backup_progress_percent, backupState.readBackupState().progress.percent), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        LinearProgressIndicator(
            progress = {
                backupState.readBackupState().progress.fraction
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
        Text(backupStageLabel(backupState.readBackupState().progress.stage), fontWeight = FontWeight.SemiBold)
        backupState.readBackupState().progress.detail?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Helpers that read and write Compose state holders, and the picker callbacks
// for stage pack exports and pad imports.
private fun State<List<SongEntity>>.readSongs(): List<SongEntity> = value
/**
 * Each read helper returns the holder's current value, so calling one inside a composable
 * subscribes that scope exactly as reading value directly would.
 */
private fun State<List<SetlistEntity>>.readSetlists(): List<SetlistEntity> = value
private fun State<PlayerState>.readPlayer(): PlayerState = value
private fun State<ArrangementRuntimeState>.readArrangement(): ArrangementRuntimeState = value
private fun State<List<AudioDeviceManager.OutputDevice>>.readOutputs(): List<AudioDeviceManager.OutputDevice> = value
private fun State<AppSettingsRepository.Settings>.readSettings(): AppSettingsRepository.Settings = value
private fun State<RallaViaViewModel.ImportUiState>.readImportState(): RallaViaViewModel.ImportUiState = value
private fun State<RallaViaViewModel.GuidePackUiState>.readGuidePackState(): RallaViaViewModel.GuidePackUiState = value
private fun State<RallaViaViewModel.NativeGuideUiState>.readNativeGuideState(): RallaViaViewModel.NativeGuideUiState = value
private fun State<RallaViaViewModel.SessionRecoveryUiState>.readSessionRecoveryState(): RallaViaViewModel.SessionRecoveryUiState = value
private fun State<RallaViaViewModel.BackupUiState>.readBackupState(): RallaViaViewModel.BackupUiState = value
private fun State<StagePackManager.State>.readStagePackState(): StagePackManager.State = value
private fun State<RallaViaViewModel.LibraryActionUiState>.readLibraryActionState(): RallaViaViewModel.LibraryActionUiState = value
private fun State<SetlistBundle?>.readSelectedSetlist(): SetlistBundle? = value
private fun State<RallaViaViewModel.SetlistLiveUiState>.readSetlistLiveState(): RallaViaViewModel.SetlistLiveUiState = value
private fun State<PadBank>.readPadBank(): PadBank = value
private fun State<PadController.State>.readPadRuntime(): PadController.State = value
private fun State<Map<String, AutomationProgram>>.readAutomationPrograms(): Map<String, AutomationProgram> = value
private fun State<AutomationController.State>.readAutomationRuntime(): AutomationController.State = value
/**
 * Each write helper assigns value, which schedules recomposition of every scope that read that
 * holder. The callbacks AppContent receives change local state through these helpers.
 */
private fun MutableState<MainScreen>.readScreen(): MainScreen = value
private fun MutableState<MainScreen>.writeScreen(next: MainScreen) { value = next }
private fun MutableState<SongEntity?>.readEditingSong(): SongEntity? = value
private fun MutableState<SongEntity?>.writeEditingSong(next: SongEntity?) { value = next }
private fun MutableState<SongEntity?>.readDeletingSong(): SongEntity? = value
private fun MutableState<SongEntity?>.writeDeletingSong(next: SongEntity?) { value = next }
private fun MutableState<SongEntity?>.readPendingStagePackExportSong(): SongEntity? = value
private fun MutableState<SongEntity?>.writePendingStagePackExportSong(next: SongEntity?) { value = next }
private fun MutableState<Boolean>.readCloudBrowserOpen(): Boolean = value
private fun MutableState<Boolean>.writeCloudBrowserOpen(next: Boolean) { value = next }
private fun MutableState<Boolean>.readSectionEditorOpen(): Boolean = value
private fun MutableState<Boolean>.writeSectionEditorOpen(next: Boolean) { value = next }
private fun MutableState<Boolean>.readPadImportRunning(): Boolean = value
private fun MutableState<Boolean>.writePadImportRunning(next: Boolean) { value = next }
private fun MutableState<String?>.readPadImportError(): String? = value
private fun MutableState<String?>.writePadImportError(next: String?) { value = next }
private fun MutableState<PadKey?>.readPendingPadSourceKey(): PadKey? = value
private fun MutableState<PadKey?>.writePendingPadSourceKey(next: PadKey?) { value = next }
/**
 * Runs as the export launcher's result callback, with the uri or null.
 */
private fun RallaViaViewModel.onStagePackExportPicked(
    pendingStagePackExportSong: MutableState<SongEntity?>,
    uri: Uri?,
) {
    val song = pendingStagePackExportSong.readPendingStagePackExportSong()
    // The pending song is cleared before the check, so a cancelled picker also forgets it and a
    // later export cannot pick up a stale song.
    pendingStagePackExportSong.writePendingStagePackExportSong(null)
    // Export runs only when both a uri and a pending song exist. The pending song is held with
    // remember, so after the activity is recreated it is null and exportStagePack is not called.
    if (uri != null && song != null) exportStagePack(song.id, uri)
}

private fun RallaViaViewModel.onPadFilePicked(
    padImportRunning: MutableState<Boolean>,
    padImportError: MutableState<String?>,
    pendingPadSourceKey: MutableState<PadKey?>,
    uri: Uri?,
) {
    // A null uri means the picker was cancelled, and the running flag and last error are left
    // untouched.
    if (uri != null) {
        // The running flag is raised and the previous error cleared before the import starts, so
        // the pad screen shows progress without an old message. The key read next may be null if
        // the pending state holds null.
        padImportRunning.writePadImportRunning(true)
        padImportError.writePadImportError(null)
        // The callback receives a Result. On success exceptionOrNull is null, so the error is
        // cleared. On failure the exception's message is stored, which is null if the exception
        // has no message.
        importPad(uri, pendingPadSourceKey.readPendingPadSourceKey()) { result ->
            padImportRunning.writePadImportRunning(false)
            padImportError.writePadImportError(result.exceptionOrNull()?.message)
        }
    }
}

// Body of the main scaffold: shows the screen that is currently selected.
@Composable
private fun AppContent(
    screen: MainScreen,
    songs: List<SongEntity>,
    setlists: List<SetlistEntity>,
    player: PlayerState,
    outputs: List<AudioDeviceManager.OutputDevice>,
    viewModel: RallaViaViewModel,
    setScreen: (MainScreen) -> Unit,
    showCloudBrowser: () -> Unit,
    setEditingSong: (SongEntity) -> Unit,
    requestStagePackExport: (SongEntity) -> Unit,
    setDeletingSong: (SongEntity) -> Unit,
    importZip: ManagedActivityResultLauncher<Array<String>, *>,
    importFolder: ManagedActivityResultLauncher<Uri?, *>,
    importWavFiles: ManagedActivityResultLauncher<Array<String>, *>,
    importStagePack: ManagedActivityResultLauncher<Array<String>, *>,
    arrangement: ArrangementRuntimeState,
    automationProgram: AutomationProgram,
    automationRuntime: AutomationController.State,
    nativeGuideState: RallaViaViewModel.NativeGuideUiState,
    settings: AppSettingsRepository.Settings,
    guidePacks: RallaViaViewModel.GuidePackUiState,
    setSectionEditorOpen: (Boolean) -> Unit,
    selectedSetlist: SetlistBundle?,
    setlistLive: RallaViaViewModel.SetlistLiveUiState,
    padBank: PadBank,
    padRuntime: PadController.State,
    padImportRunning: Boolean,
    padImportError: String?,
    openPadImport: (PadKey) -> Unit,
    importGuidePack: ManagedActivityResultLauncher<Array<String>, *>,
    exportBackupFolder: ManagedActivityResultLauncher<Uri?, *>,
    restoreBackupZip: ManagedActivityResultLauncher<Array<String>, *>,
    backupState: RallaViaViewModel.BackupUiState,
    padding: PaddingValues
) {
    // One modifier fills the available space and applies the scaffold padding. Every screen
    // receives it, so content stays clear of the bottom bar.
    val contentModifier = Modifier
        .fillMaxSize()
        .padding(padding)
    when (screen) {
        MainScreen.LIBRARY -> LibraryScreen(
            songs,
            { importZip.launch(arrayOf("application/zip", "application/octet-stream")) },
            { importFolder.launch(null) },
            { importWavFiles.launch(arrayOf("audio/wav", "audio/x-wav", "audio/*")) },
            { importStagePack.launch(arrayOf("application/octet-stream", "application/zip", "*/*")) },
            showCloudBrowser,
            {
                // Loading a song from the library also switches to the player. The setlist screen
                // does the same for its own song taps.
                viewModel.loadSong(it)
                setScreen(MainScreen.PLAYER)
            },
            { song -> setEditingSong(song) },
            { song -> requestStagePackExport(song) },
            { song -> setDeletingSong(song) },
            contentModifier
        )
        MainScreen.SETLISTS -> SetlistsScreen(
            setlists,
            songs,
            selectedSetlist,
            viewModel::createSetlist,
            viewModel::selectSetlist,
            viewModel::addSelectedToSetlist,
            viewModel::reorderSetlistItems,
            {
                viewModel.loadSong(it)
                setScreen(MainScreen.PLAYER)
            },
            {
                // Starting the selected setlist live is followed by the same switch to the player
                // screen.
                viewModel.startSelectedSetlistLive()
                setScreen(MainScreen.PLAYER)
            },
            contentModifier
        )
        // The live workspace receives the player, arrangement and setlist live state as values and
        // sends every control to a view-model method reference.
        MainScreen.PLAYER -> LiveWorkspaceScreen(
            state = player,
            arrangementState = arrangement,
            setlistLive = setlistLive,
            onPlay = viewModel::play,
            onPause = viewModel::pause,
            onStop = viewModel::stop,
            onSeekMs = viewModel::seekTo,
            onAutoStart = viewModel::setAutoStart,
            onCountIn = viewModel::setCountIn,
            onSetTempo = viewModel::setDisplayedTempo,
            onSetLevel = viewModel::setGain,
            onSetMute = viewModel::setMute,
            onSetSolo = viewModel::setSolo,
            onTapTempo = viewModel::tapTempo,
            onToggleMetronome = viewModel::toggleMetronome,
            onRewind30 = viewModel::rewind30s,
            onJumpSection = viewModel::jumpToSection,
            onDeleteSection = viewModel::deleteSection,
            onMoveSection = viewModel::moveSection,
            onSetSectionPlan = viewModel::setSectionPlan,
            onSetTimeSig = viewModel::setTimeSignature,
            onAutoSectionize = viewModel::autoSectionize,
            onCreateSection = viewModel::createSectionAtCurrentCue,
            onClearSections = viewModel::clearSections,
            modifier = contentModifier
        )
        // Importing is the only pad action that passes through this file: openPadImport stores the
        // key and opens the audio picker, while the other pad callbacks go directly to the view
        // model.
        MainScreen.PADS -> PadGridScreen(
            bank = padBank,
            runtime = padRuntime,
            importRunning = padImportRunning,
            importError = padImportError,
            onStopAll = viewModel::stopAllPads,
            onSetVolume = viewModel::setPadVolume,
            onToggle = viewModel::togglePad,
            onToggleEnabled = viewModel::togglePadsEnabled,
            onImport = openPadImport,
            onRemove = viewModel::removePad,
            onTimingMode = viewModel::setPadTimingMode,
            modifier = contentModifier
        )
        // The mixer calls the same setGain, setMute and setSolo methods as the live workspace.
        // Click bus changes go through setClickBus, and the persisted value is later applied again
        // by the effect in RallaViaApp.
        MainScreen.MIXER -> MixerScreen(
            state = player,
            onSetGain = viewModel::setGain,
            onSetPan = viewModel::setPan,
            onSetMute = viewModel::setMute,
            onSetSolo = viewModel::setSolo,
            onSetOutput = viewModel::setTrackOutput,
            onSetTrackChannel = viewModel::setTrackChannel,
            onSetClickVolume = viewModel::setClickVolume,
            onSetClickBus = { bus -> viewModel.setClickBus(bus) },
            modifier = contentModifier
        )
        // Opening the section editor only flips host state through the callback; the view model is
        // not called.
        MainScreen.ADVANCED -> AdvancedShowControlScreen(
            player = player,
            arrangement = arrangement,
            nativeGuide = nativeGuideState,
            automationProgram = automationProgram,
            automationRuntime = automationRuntime,
            onEnsureAutomationLoaded = viewModel::ensureCurrentAutomationLoaded,
            onAutomationUpsert = viewModel::upsertAutomationEvent,
            onAutomationRemove = viewModel::removeAutomationEvent,
            onAutomationPolicy = viewModel::setAutomationOverridePolicy,
            onEditSections = { setSectionEditorOpen(true) },
            onCountInBars = viewModel::setCountIn,
            onClickSubdivision = { subdivision -> viewModel.updateSettings { setClickSubdivision(subdivision) } },
            onClickRoute = { route -> viewModel.updateSettings { setClickRoute(route) } },
            onNativeGuideLanguage = viewModel::setNativeGuideLanguage,
            onReanalyzeNativeGuide = viewModel::reanalyzeNativeGuide,
            modifier = contentModifier
        )
        // The selected output id comes from the player state, not from settings. Backup export and
        // restore launch pickers registered in RallaViaApp, and backupRunning reflects
        // backupState.running.
        MainScreen.SETTINGS -> SettingsScreen(
            settings = settings,
            guidePackState = guidePacks,
            outputDevices = outputs,
            selectedOutputDeviceId = player.selectedOutputDeviceId,
            onRefreshOutputs = viewModel::refreshOutputDevices,
            onSelectOutput = viewModel::selectOutput,
            onVolumeLimitChanged = viewModel::setVolumeLimit,
            onSetMultichannelOutput = { id, channels -> viewModel.setMultichannelOutputDevice(id, channels) },
            onTestOutputChannel = { channel -> viewModel.testOutputChannel(channel) },
            onImportGuidePack = { importGuidePack.launch(arrayOf("application/zip", "application/octet-stream")) },
            onRemoveGuidePack = viewModel::removeGuidePack,
            onExportBackup = { exportBackupFolder.launch(null) },
            onRestoreBackup = { restoreBackupZip.launch(arrayOf("application/octet-stream", "application/zip", "*/*")) },
            backupRunning = backupState.running,
            modifier = contentModifier
        )
    }
}

/**
 * Reads all seven fields only at click time and passes them in this order: title, artist, BPM,
 * key, signature, grid offset, notes. Every slot is a String, so swapped arguments still compile;
 * this order must match the lambda in RallaViaApp that forwards the values to saveEditedSong.
 */
@Composable
private fun SongMetadataSaveButton(
    onSave: (String, String, String, String, String, String, String) -> Unit,
    titleDelegate: MutableState<String>,
    artistDelegate: MutableState<String>,
    bpmDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    signatureDelegate: MutableState<String>,
    gridOffsetMsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>
) {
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

/**
 * Uses the same onDismiss as an outside tap on the dialog.
 */
@Composable
private fun SongMetadataCloseButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Cerrar")
    }
}

@Composable
private fun SongMetadataFields(
    titleDelegate: MutableState<String>,
    artistDelegate: MutableState<String>,
    bpmDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    signatureDelegate: MutableState<String>,
    song: SongEntity,
    gridOffsetMsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>
) {
    // Each field writes through its setter on every keystroke. The song parameter is used only for
    // the id line.
    Column {
        // The song id (its immutable library folder) is only displayed. No field edits it, and it is not passed to
        // onSave.
        Text(
            "Archivo base inmutable: ${song.id}. " +
                "Artworks: portada, carrusel y temas quedarán preparados para enganchar la futura web.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(12.dp))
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
        // The grid offset is edited here as free text, while the import dialog edits the same
        // value with GridOffsetCalibrator.
        OutlinedTextField(
            value = songMetadataDialogGridOffsetMsGet(gridOffsetMsDelegate),
            onValueChange = { songMetadataDialogGridOffsetMsSet(gridOffsetMsDelegate, it) },
            label = { Text("Offset grid (ms)") },
            singleLine = true
        )
        // Notes sets minLines to 3 and no singleLine, so it grows with multi-line text.
        OutlinedTextField(
            value = songMetadataDialogNotesGet(notesDelegate),
            onValueChange = { songMetadataDialogNotesSet(notesDelegate, it) },
            label = { Text("Notas musicales / dramaturgia") },
            minLines = 3
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The closing note is fixed text.
        Text(
            "Preparado para metadata futura de web: coordenadas/tiempo del grid, artist credits, " +
                "ISRC/catalog, genre. Duplicar proyecto queda en el Quick Edit Menu.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The when is an expression without an else branch, so adding a StagePackStage constant stops this
 * from compiling until the constant gets a label. The labels are literal text rather than string
 * resources.
 */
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

/**
 * Each ImportStage maps to its own string resource. With no else branch, a new stage must be added
 * here before the file compiles.
 */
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

/**
 * Each BackupStage maps to its own string resource in the same way, covering both create and
 * restore stages.
 */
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

/**
 * The dialog keeps the seven editable fields and hands them to the save button and the field
 * column. It reports only through onDismiss and onSave and never calls the view model itself.
 */
@Composable
private fun SongMetadataDialog(
    song: SongEntity,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String, String) -> Unit
) {
    // Each field restarts from the song's values whenever a different song is edited.
    val titleDelegate = rememberSaveable(song.id) { mutableStateOf(song.title) }
    val artistDelegate = rememberSaveable(song.id) { mutableStateOf(song.artist) }
    val bpmDelegate = rememberSaveable(song.id) { mutableStateOf(song.bpm?.toString() ?: "") }
    val keyDelegate = rememberSaveable(song.id) { mutableStateOf(song.musicalKey ?: "") }
    val signatureDelegate = rememberSaveable(song.id) { mutableStateOf(song.timeSignature) }
    val gridOffsetMsDelegate = rememberSaveable(song.id) { mutableStateOf(song.gridOffsetMs.toString()) }
    val notesDelegate = rememberSaveable(song.id) { mutableStateOf(song.notes) }
    // An outside tap and Cerrar both call onDismiss, which in RallaViaApp clears editingSong
    // without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SongMetadataSaveButton(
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
        dismissButton = { SongMetadataCloseButton(onDismiss) },
        title = { Text("Editar metadata") },
        text = {
            SongMetadataFields(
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
 * The same get/set pattern as the import form accessors, here for the metadata dialog's seven
 * fields.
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

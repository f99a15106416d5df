package dev.rallavia.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.rallavia.arrangement.ArrangementRuntimeState
import dev.rallavia.audio.AudioDeviceManager
import dev.rallavia.audio.PlayerState
import dev.rallavia.automation.AutomationController
import dev.rallavia.automation.AutomationProgram
import dev.rallavia.model.SetlistBundle
import dev.rallavia.model.SetlistEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.pad.PadBank
import dev.rallavia.pad.PadController
import dev.rallavia.pad.PadKey
import dev.rallavia.settings.AppSettingsRepository
import dev.rallavia.ui.screens.AdvancedShowControlScreen
import dev.rallavia.ui.screens.LibraryScreen
import dev.rallavia.ui.screens.LiveWorkspaceScreen
import dev.rallavia.ui.screens.MixerScreen
import dev.rallavia.ui.screens.PadGridScreen
import dev.rallavia.ui.screens.SetlistsScreen
import dev.rallavia.ui.screens.SettingsScreen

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
    // All screens get one shared modifier. It fills the scaffold body and applies the scaffold's
    // inner padding, so content is not drawn under the bars.
    val contentModifier = Modifier
        .fillMaxSize()
        .padding(padding)
    // Only the selected screen is composed. Switching screens removes the previous one from
    // composition, so any state it keeps locally is dropped.
    when (screen) {
        MainScreen.LIBRARY -> LibraryScreen(
            songs,
            { importZip.launch(arrayOf("application/zip", "application/octet-stream")) },
            { importFolder.launch(null) },
            { importWavFiles.launch(arrayOf("audio/wav", "audio/x-wav", "audio/*")) },
            { importStagePack.launch(arrayOf("application/octet-stream", "application/zip", "*/*")) },
            showCloudBrowser,
            {
                // The song load is requested before the switch, so the player screen is composed
                // for the newly chosen song.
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
                // Live setlist mode is started for the current selection before the player screen
                // is shown. The same load-then-switch order applies to picking a single song
                // above.
                viewModel.startSelectedSetlistLive()
                setScreen(MainScreen.PLAYER)
            },
            contentModifier
        )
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
            onAutoSectionize = viewModel::autoSectionizeFullCrowdFill,
            onCreateSection = viewModel::createSectionAtCurrentCue,
            onClearSections = viewModel::clearSections,
            modifier = contentModifier
        )
        // Pad import goes through the host callback with the chosen key. Import progress and
        // errors come in from outside, not from the pad bank.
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
            onToggleTail = viewModel::togglePadTail,
            modifier = contentModifier
        )
        // Gain, mute and solo use the same view-model handlers as the live workspace and read the
        // same player state. A change on either screen shows up on the other.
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
        // not called. Panic goes to the view model's admin handler.
        MainScreen.ADVANCED -> AdvancedShowControlScreen(
            state = player,
            arrangementState = arrangement,
            nativeGuideState = nativeGuideState,
            program = automationProgram,
            automationState = automationRuntime,
            onClearAutomation = viewModel::clearAutomationProgram,
            onCommitSection = viewModel::commitSectionSelection,
            onHoldStep = viewModel::holdSelectedStep,
            onSetActive = viewModel::setArrangementActive,
            onEditSections = { setSectionEditorOpen(true) },
            onSetDoubleTime = viewModel::setArrangementDoubleTime,
            onSetSubstituteDraft = viewModel::setSubstituteDraftRows,
            onSetSelectedDrummerTempo = viewModel::setSelectedDrummerTempo,
            onSelectedDrummerFullTime = viewModel::setSelectedDrummerFullTime,
            onPanic = viewModel::adminPanic,
            modifier = contentModifier
        )
        // The highlighted output comes from the player state, not from the stored settings. The
        // list then marks the device the engine is using right now. Backup restore uses the same
        // wide MIME list as stage-pack import, so any file can be picked.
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

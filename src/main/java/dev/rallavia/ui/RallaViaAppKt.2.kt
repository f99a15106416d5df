package dev.rallavia.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import dev.rallavia.stagepack.StagePackManager

// Helpers that read and write Compose state holders, and the picker callbacks
// for stage pack exports and pad imports.
private fun State<List<SongEntity>>.readSongs(): List<SongEntity> = value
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
 * Handles the result of the stage pack export picker for the song stored in
 * pendingStagePackExportSong.
 */
private fun RallaViaViewModel.onStagePackExportPicked(
    pendingStagePackExportSong: MutableState<SongEntity?>,
    uri: Uri?,
) {
    // The pending song is cleared before the uri is checked, so a null uri also drops it and a
    // later pick can never export a song chosen earlier.
    val song = pendingStagePackExportSong.readPendingStagePackExportSong()
    pendingStagePackExportSong.writePendingStagePackExportSong(null)
    // Export runs only when both a uri and a pending song exist. Otherwise the call just leaves
    // the pending song cleared.
    if (uri != null && song != null) exportStagePack(song.id, uri)
}

/**
 * Handles the result of the pad file picker and reports progress and failure through the two state
 * holders.
 */
private fun RallaViaViewModel.onPadFilePicked(
    padImportRunning: MutableState<Boolean>,
    padImportError: MutableState<String?>,
    pendingPadSourceKey: MutableState<PadKey?>,
    uri: Uri?,
) {
    // A null uri changes nothing, so the running flag and any previous error stay as they were.
    if (uri != null) {
        // The running flag is raised and any earlier error is cleared before the import starts.
        // The callback lowers the flag whether the import succeeded or failed.
        padImportRunning.writePadImportRunning(true)
        padImportError.writePadImportError(null)
        // The pending pad key is read when the import starts and may be null. Unlike the pending
        // export song, it is not cleared here.
        importPad(uri, pendingPadSourceKey.readPendingPadSourceKey()) { result ->
            padImportRunning.writePadImportRunning(false)
            // A successful result stores null here, which clears the error. A failure whose
            // exception has no message also leaves it null.
            padImportError.writePadImportError(result.exceptionOrNull()?.message)
        }
    }
}

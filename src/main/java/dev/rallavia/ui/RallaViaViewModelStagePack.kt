package dev.rallavia.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import dev.rallavia.RallaViaApplication
import dev.rallavia.model.SongEntity
import dev.rallavia.stagepack.StagePackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * StagePack export/import bridge. The work lives in `StagePackManager`; the VM
 * runs the manager's jobs on the IO dispatcher and exposes its `StateFlow`.
 */
private fun RallaViaViewModel.stagePackApp(): RallaViaApplication =
    getApplication<RallaViaApplication>()

/** State reported by [StagePackManager]. */
val RallaViaViewModel.stagePackState: StateFlow<StagePackManager.State>
    get() = stagePackApp().stagePacks.state

/** The manager's suggested export file name for [song]. */
fun RallaViaViewModel.stagePackSuggestedFileName(song: SongEntity): String =
    stagePackApp().stagePacks.suggestedFileName(song)

/** Export [songId] to [destination]. */
fun RallaViaViewModel.exportStagePack(songId: String, destination: Uri) {
    viewModelScope.launch {
        // Runs on the IO dispatcher so the main thread stays free; viewModelScope cancels the job
        // if the view model is cleared.
        withContext(Dispatchers.IO) {
            stagePackApp().stagePacks.exportSong(songId, destination)
        }
    }
}

/** Import a StagePack from [source]. */
fun RallaViaViewModel.importStagePack(source: Uri) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            // Any return value is ignored; the UI follows the outcome through stagePackState.
            stagePackApp().stagePacks.importPack(source)
        }
    }
}

/** Dismiss the manager's current result. */
fun RallaViaViewModel.dismissStagePackState() {
    // Unlike export and import, this runs on the caller's thread.
    stagePackApp().stagePacks.dismissResult()
}

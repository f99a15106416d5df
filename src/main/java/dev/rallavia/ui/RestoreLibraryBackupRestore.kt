/*
 * Runs a library restore from the backup URI and copies each progress update into the backup
 * state, marked as a running restore with any error cleared.
 */
package dev.rallavia.ui

import android.net.Uri

internal suspend fun RallaViaViewModel.restoreLibraryBackupRestore(backupUri: Uri) =
    app.backupManager.restoreBackup(backupUri) { progress ->
        _backupState.value = _backupState.value.copy(
            running = true,
            operation = RallaViaViewModel.BackupOperation.RESTORE,
            progress = progress,
            error = null,
        )
    }

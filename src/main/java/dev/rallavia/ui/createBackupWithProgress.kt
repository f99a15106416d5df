package dev.rallavia.ui

import android.net.Uri

import dev.rallavia.backup.BackupResult

/**
 * Every progress report clears any earlier error and keeps all other backup state fields through
 * copy.
 */
suspend fun RallaViaViewModel.createBackupWithProgress(
        destinationTree: Uri
    ): BackupResult = app.backupManager.createBackup(destinationTree) { progress ->
        // Each progress report marks the backup as running and shows the new progress
        _backupState.value = _backupState.value.copy(
            running = true,
            operation = RallaViaViewModel.BackupOperation.CREATE,
            progress = progress,
            error = null
        )
    }

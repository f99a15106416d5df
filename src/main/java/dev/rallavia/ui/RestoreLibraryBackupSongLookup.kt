/*
 * Fetches the song with an earlier loaded id from the repository, or null when it has none.
 */
package dev.rallavia.ui

import dev.rallavia.model.SongEntity

internal suspend fun RallaViaViewModel.restoreLibraryBackupSongLookup(
    previouslyLoadedSongId: String,
): SongEntity? =
    app.repository.getSong(previouslyLoadedSongId)

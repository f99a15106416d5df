/*
 * Deletes a song via deleteSongFromStorageAndDatabase and returns that call's String unchanged.
 */
package dev.rallavia.ui

import dev.rallavia.model.SongEntity

suspend fun RallaViaViewModel.deleteSongWithResult(song: SongEntity): String {
        return deleteSongFromStorageAndDatabase(song)
    }

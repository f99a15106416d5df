/*
 * Builds native guide UI state for a song using only its id.
 */
package dev.rallavia.ui

import dev.rallavia.model.SongEntity

private suspend fun RallaViaViewModel.nativeGuideStateRefresh(song: SongEntity): RallaViaViewModel.NativeGuideUiState {
    return buildNativeGuideState(song.id)
}

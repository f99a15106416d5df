package dev.rallavia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.rallavia.R
import dev.rallavia.ui.components.StageGlyph
import dev.rallavia.ui.components.StageMiniTransport

// Main content of the app: the mini transport, the advanced/player
// toggle button and the navigation bar.
@Composable
private fun RallaViaAppContent(
    screenState: MutableState<MainScreen>,
    playerState: State<PlayerState>,
    viewModel: RallaViaViewModel,
    navigationScreens: List<MainScreen>,
) {
    Column {
        // Shown only while a song is loaded, and hidden on the player screen itself. Its controls
        // are disabled while a crossfade is in progress.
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
        if (screenState.value == MainScreen.PLAYER || screenState.value == MainScreen.ADVANCED) {
            // Clicking flips between PLAYER and ADVANCED, so from any other screen this button
            // never appears.
            TextButton(
                onClick = { screenState.value = if (screenState.value == MainScreen.PLAYER) MainScreen.ADVANCED else MainScreen.PLAYER },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label names the screen the click leads to, not the current one.
                Text(
                    if (screenState.value == MainScreen.PLAYER) {
                        stringResource(R.string.advanced_options)
                    } else {
                        stringResource(R.string.live_workspace)
                    },
                )
            }
        }
        // An item is highlighted only when it equals the current screen. If that screen is missing
        // from navigationScreens, no item is selected.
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

/*
 * Draws the compact now-playing strip: a progress bar above a row with the title and an
 * elapsed/total clock, plus play/pause and stop buttons. Tapping the title area opens the live
 * workspace. Position and duration arrive in milliseconds and are only displayed; every action
 * goes out through a callback. enabled gates the two transport buttons but not the open tap.
 */
package dev.rallavia.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rallavia.R
import dev.rallavia.ui.theme.RallaViaColors

/** The loaded song's strip above the navigation bar: tap to open the live workspace. */
@Composable
fun StageMiniTransport(
    title: String,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxWidth(), color = RallaViaColors.surfaceRaised) {
        // Progress is position over duration, clamped to 0..1: 90,000 of 240,000 ms gives 0.375. A
        // zero duration shows an empty bar instead of dividing by zero.
        Column {
            // A count-in runs at negative positions; the bar starts at zero
            LinearProgressIndicator(
                progress = { if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title column all the width the two icon buttons leave. The
                // click label is what accessibility services announce for the open action.
                Column(Modifier.weight(1f).clickable(onClickLabel = stringResource(R.string.cd_open_live), onClick = onOpen)) {
                    Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${clock(positionMs)} / ${clock(durationMs)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = RallaViaColors.TextMuted,
                    )
                }
                // One button toggles: it shows pause while playing and play otherwise, with a
                // matching content description.
                IconButton(onClick = onPlayPause, enabled = enabled) {
                    StageGlyph(
                        if (isPlaying) StageIcon.PAUSE else StageIcon.PLAY,
                        stringResource(if (isPlaying) R.string.cd_pause else R.string.cd_play),
                    )
                }
                IconButton(onClick = onStop, enabled = enabled) {
                    StageGlyph(StageIcon.STOP, stringResource(R.string.cd_stop))
                }
            }
        }
    }
}

/**
 * Formats milliseconds as minutes and zero-padded seconds, so 125,400 ms is 125 s and shows as
 * "2:05". Negative count-in positions show as 0:00. Minutes never roll into hours, so 3,900,000 ms
 * shows as 65:00.
 */
private fun clock(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

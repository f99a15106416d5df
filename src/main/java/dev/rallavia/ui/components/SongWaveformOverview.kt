/*
 * Shows a fixed-height waveform strip for one song. Peak data is loaded off the main thread, keyed
 * by song id, and tracked as Loading, Ready or Failed. When the data is Ready, a Canvas paints
 * min/max bars, section markers and chips, and a playhead from the caller's position and duration.
 * The queued section id is read from the view model's player state. A single tap seeks through
 * onSeek when one is given, and a double tap asks the view model to select the section under the
 * finger.
 */
package dev.rallavia.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rallavia.R
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.SectionEntity
import dev.rallavia.ui.RallaViaViewModel
import dev.rallavia.ui.theme.RallaViaColors
import dev.rallavia.waveform.WaveformPeakCache
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If durationMs is zero or negative, the duration stored in the peak data is used instead.
 * currentSectionId and the player's queued section id only change how chips are highlighted; they
 * never affect tap handling.
 */
@Composable
fun SongWaveformOverview(
    songId: String,
    positionMs: Long,
    durationMs: Long,
    sections: List<SectionEntity> = emptyList(),
    currentSectionId: String? = null,

    onSeek: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier,
    rallaViaViewModel: RallaViaViewModel = viewModel()
) {
    // Only queuedSectionId is read from this state, so the chips redraw whenever the queued
    // section changes, and collection pauses while the lifecycle is stopped.
    val playerState by rallaViaViewModel.player.collectAsStateWithLifecycle()
    // The context supplies the app's private filesDir, under which each song is addressed as
    // library/<songId>.
    val context = LocalContext.current

    // The load is keyed on songId, so changing songs restarts it from Loading. Any exception from
    // loading or generating the peaks becomes Failed rather than propagating; a load cancelled by
    // a song change is rethrown, so it can't replace the new song's state.
    val uiState by produceState<WaveformUiState>(
        initialValue = WaveformUiState.Loading,
        songId
    ) {
        value = runCatching {
            withContext(Dispatchers.IO) {
                WaveformPeakCache.loadOrGenerate(
                    File(context.filesDir, "library/$songId")
                )
            }
        }.fold(
            onSuccess = { WaveformUiState.Ready(it) },
            onFailure = { if (it is CancellationException) throw it else WaveformUiState.Failed(it.message) }
        )
    }

    val playedColor = MaterialTheme.colorScheme.primary
    val futureColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.46f)
    val playheadColor = RallaViaColors.cyan
    val sectionLineColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.55f)
    // The three chip alphas are chosen in order: current wins over queued, which wins over
    // everything else, so a section that is both current and queued gets 0.95.
    val sectionBandAlpha = 0.42f
    val sectionCurrentAlpha = 0.95f
    val sectionQueuedAlpha = 0.80f
    val centerLineColor = RallaViaColors.outlineStrong.copy(alpha = 0.55f)
    // The description is attached to the whole box, so it is announced the same way in all three
    // load states.
    val contentDescription = stringResource(R.string.waveform_section_queue_description)
    val shape = RoundedCornerShape(18.dp)

    // clip comes before background so the gradient follows the 18dp rounded corners; the border
    // reuses the same shape so the two outlines line up.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        RallaViaColors.surfaceBright,
                        RallaViaColors.surfaceRaised,
                        RallaViaColors.surface
                    )
                )
            )
            .border(1.dp, RallaViaColors.outlineStrong, shape)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center
    ) {
        // Binding the state to a local val lets the Failed and Ready branches smart-cast, which
        // the delegated uiState property can't do.
        when (val state = uiState) {
            WaveformUiState.Loading -> {
                Text(
                    text = stringResource(R.string.waveform_generating),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            is WaveformUiState.Failed -> {
                // A null or blank exception message falls back to the generic unavailable string.
                Text(
                    text = state.message?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.waveform_unavailable),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            is WaveformUiState.Ready -> {
                val data = state.data
                // Example: durationMs = 0 and data.durationMs = 0 gives 1, so later divisions by
                // the duration never divide by zero.
                val effectiveDurationMs = durationMs.takeIf { it > 0L }
                    ?: data.durationMs.coerceAtLeast(1L)

                Canvas(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(songId, effectiveDurationMs, sections, onSeek) {
                            // The detector restarts whenever songId, the duration or the section
                            // list changes, so taps always map against current values. With no
                            // sections there is nothing to select, so no tap handling is
                            // installed unless a single tap seeks.
                            if (sections.isEmpty() && onSeek == null) return@pointerInput
                            // A tap maps linearly from x to time, for example width 400px, x = 100
                            // and duration 200000ms gives 50000ms. Because onDoubleTap is always
                            // supplied, a single tap is only reported once the double-tap timeout
                            // passes without a second tap.
                            detectTapGestures(
                                onTap = onSeek?.let { seek ->
                                    { offset ->
                                        seek((effectiveDurationMs * (offset.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)).toLong())
                                    }
                                },
                                onDoubleTap = { offset ->
                                    val fraction = (offset.x / size.width.coerceAtLeast(1))
                                        .coerceIn(0f, 1f)
                                    val tappedMs = (effectiveDurationMs * fraction).toLong()
                                    val section = sections.firstOrNull { s ->
                                        tappedMs >= s.startMs && tappedMs < s.endMs
                                    }
                                    if (section != null) {
                                        // The log entry is written before the selection call and
                                        // only when a section was actually hit.
                                        RallaViaDebugLog.action(
                                            category = "SECTIONS",
                                            message = "WAVEFORM_DOUBLE_TAP section=${section.id} name=${section.name} tappedMs=$tappedMs"
                                        )
                                        rallaViaViewModel.selectSection(section)
                                    }
                                }
                            )
                        }
                ) {
                    // Drawing order sets the layering: center line, bars, section markers, chips,
                    // then the playhead last so it sits on top of everything.
                    val centerY = size.height / 2f
                    val width = size.width.coerceAtLeast(1f)
                    // Example: position 30000ms of 120000ms gives 0.25 × width. A position past
                    // the end is clamped to the right edge.
                    val playheadX = (positionMs.toFloat() / effectiveDurationMs.toFloat())
                        .coerceIn(0f, 1f) * width

                    drawLine(
                        color = centerLineColor,
                        start = Offset(0f, centerY),
                        end = Offset(width, centerY),
                        strokeWidth = 1f
                    )

                    // Each bucket gets an equal slot of the width, and the bar is capped between
                    // 1px and 3.2px. For example, 600px with 300 buckets gives a 2px slot and a
                    // 2px bar, while 100 buckets gives a 6px slot with a 3.2px bar.
                    val bucketCount = data.bucketCount.coerceAtLeast(1)
                    val barSlotWidth = width / bucketCount
                    val barWidth = barSlotWidth.coerceIn(1f, 3.2f)

                    repeat(bucketCount) { index ->
                        val x = (index + 0.5f) * barSlotWidth
                        // Values are clamped to [-1, 1] and scaled to 82% of half the height, with
                        // positive values drawn above the center line. Example: height 112px gives
                        // centerY 56, and a value of 0.5 maps to y = 56 − 0.5 × 56 × 0.82 ≈ 33.0.
                        val top = centerY - data.min[index].coerceIn(-1f, 1f) * centerY * 0.82f
                        val bottom = centerY - data.max[index].coerceIn(-1f, 1f) * centerY * 0.82f
                        drawLine(
                            color = if (x <= playheadX) playedColor else futureColor,
                            start = Offset(x, top),
                            end = Offset(x, bottom),
                            strokeWidth = barWidth
                        )
                    }

                    // Section boundary lines (vertical markers at startMs).
                    sections.forEach { section ->
                        val x = (section.startMs.toFloat() / effectiveDurationMs.toFloat())
                            .coerceIn(0f, 1f) * width
                        // Markers leave an 8px margin at the top and bottom, and their dot sits at
                        // y = 8, the same height as the playhead dot.
                        drawLine(
                            color = sectionLineColor,
                            start = Offset(x, 8f),
                            end = Offset(x, size.height - 8f),
                            strokeWidth = 1.2f
                        )
                        drawCircle(
                            color = sectionLineColor,
                            radius = 3.2f,
                            center = Offset(x, 8f)
                        )
                    }

                    // Section "band" chips rendered along the bottom of the waveform —
                    // shows which slice is the current one and which is queued.
                    val chipHeight = 7f
                    // Both chip ends are clamped into the strip, so a section extending past the
                    // duration is cut off at the right edge.
                    sections.forEach { section ->
                        val x0 = (section.startMs.toFloat() / effectiveDurationMs.toFloat())
                            .coerceIn(0f, 1f) * width
                        val x1 = (section.endMs.toFloat() / effectiveDurationMs.toFloat())
                            .coerceIn(0f, 1f) * width
                        // The 2px minimum keeps zero-length sections, and sections whose end isn't
                        // after their start, visible as a thin chip.
                        val chipWidth = (x1 - x0).coerceAtLeast(2f)
                        val isCurrent = section.id == currentSectionId
                        // A section can be both current and queued. It then gets the current alpha
                        // on its chip and also the queued top strip.
                        val isQueued = section.id == playerState.queuedSectionId
                        val alpha = when {
                            isCurrent -> sectionCurrentAlpha
                            isQueued -> sectionQueuedAlpha
                            else -> sectionBandAlpha
                        }
                        // Chips occupy the bottom 7px, under the lower ends of the section
                        // markers, which stop 8px above the bottom edge.
                        drawRect(
                            color = sectionDisplayColor(section).copy(alpha = alpha),
                            topLeft = Offset(x0, size.height - chipHeight),
                            size = Size(chipWidth, chipHeight)
                        )
                        // The queued strip uses the section's colour without the alpha override,
                        // so it stands out from the faded bottom chips.
                        if (isQueued) {
                            // Full-color bar along the top edge for the queued section.
                            drawRect(
                                color = sectionDisplayColor(section),
                                topLeft = Offset(x0, 0f),
                                size = Size(chipWidth, 3.5f)
                            )
                        }
                    }

                    // The playhead line spans the full height, unlike the section markers, and it
                    // is drawn after the chips so it overlays them.
                    drawLine(
                        color = playheadColor,
                        start = Offset(playheadX, 0f),
                        end = Offset(playheadX, size.height),
                        strokeWidth = 2.6f
                    )
                    drawCircle(
                        color = playheadColor,
                        radius = 5.4f,
                        center = Offset(playheadX, 8f)
                    )
                }
            }
        }
    }
}

/** Load state of the waveform peak data shown in the UI. */
private sealed interface WaveformUiState {
    /**
     * Loading is the initial value and is shown again each time songId changes, because the
     * producer restarts.
     */
    data object Loading : WaveformUiState
    /**
     * Ready holds the loaded peak data; the caller's durationMs still takes priority over the
     * duration stored in it.
     */
    data class Ready(val data: WaveformPeakCache.PeakData) : WaveformUiState
    /**
     * The message comes straight from the thrown exception and may be null; the UI falls back to a
     * generic string in that case.
     */
    data class Failed(val message: String?) : WaveformUiState
}

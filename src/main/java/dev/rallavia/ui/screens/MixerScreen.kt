/*
 * Renders the mixer from a PlayerState snapshot. Edits go out through the callbacks keyed by each
 * track's list index, except the master slider, which calls the view model's setMasterManual
 * directly. Output pair choices come from OutputBus.availableForChannels for the state's channel
 * count and are shared by every track strip and the click. With no song loaded, only the heading
 * and a notice appear. BusChips and routeLabel are internal, so other files in the module can call
 * them.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rallavia.R
import dev.rallavia.audio.PlayerState
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackType
import dev.rallavia.ui.RallaViaViewModel
import dev.rallavia.ui.setMasterManual
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A strip per track of the loaded song (gain, pan, mute, solo, route and output pair) and the
 * generated click's volume and output pair. Track indices are positions in state.tracks.
 */
@Composable
fun MixerScreen(
    state: PlayerState,
    onSetGain: (Int, Float) -> Unit,
    onSetPan: (Int, Float) -> Unit,
    onSetMute: (Int, Boolean) -> Unit,
    onSetSolo: (Int, Boolean) -> Unit,
    onSetOutput: (Int, StereoRoute) -> Unit,
    onSetTrackChannel: (Int, OutputBus) -> Unit,
    onSetClickVolume: (Float) -> Unit,
    onSetClickBus: (OutputBus) -> Unit,
    modifier: Modifier = Modifier,
    rallaViaViewModel: RallaViaViewModel = viewModel()
) {
    val buses = OutputBus.availableForChannels(state.outputChannelCount)
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(stringResource(R.string.mixer), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // return@Column leaves the Column's content lambda early, which also skips the click
        // volume and output controls.
        if (state.song == null) {
            Text(stringResource(R.string.no_song_loaded))
            return@Column
        }
        Text(stringResource(R.string.mixer_channel_count, state.tracks.size), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (state.tracks.any { it.solo }) {
            Text(stringResource(R.string.mixer_solo_active_title), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.mixer_solo_active_desc))
            // The button calls onSetSolo(i, false) once for each soloed track, in list order. For
            // example, tracks 1 and 3 soloed make two calls.
            TextButton(onClick = { state.tracks.forEachIndexed { i, t -> if (t.solo) onSetSolo(i, false) } }) {
                Text(stringResource(R.string.mixer_clear_solo))
            }
        }
        // The percentage is rounded with roundToInt, so a master volume of 0.875 shows as 88.
        Text(stringResource(R.string.master_value, (state.masterVolume * 100).roundToInt()))
        // The upper bound is raised to at least 0.01, so a zero or negative volumeLimit still
        // gives the slider a non-empty range.
        Slider(state.masterVolume, { rallaViaViewModel.setMasterManual(it) }, valueRange = 0f..state.volumeLimit.coerceAtLeast(0.01f))
        state.tracks.forEachIndexed { index, track ->
            val route = StereoRoute.fromStorage(track.outputRoute)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(track.name, fontWeight = FontWeight.Bold)
                    Text(trackTypeLabel(TrackType.fromStorage(track.type)), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(stringResource(R.string.volume_percent, (track.volume * 100).roundToInt()))
                    // The gain slider goes up to 1.5, and the label above shows it as 150.
                    Slider(track.volume, { onSetGain(index, it) }, valueRange = 0f..1.5f)
                    // Pan is editable only for the BOTH route. For LEFT or RIGHT, a note replaces
                    // the slider and the stored pan is left unchanged.
                    if (route == StereoRoute.BOTH) {
                        // The %+.2f format always prints a sign, so -0.5 shows as -0.50 and 0
                        // shows as +0.00.
                        Text(stringResource(R.string.pan_value, String.format(Locale.ROOT, "%+.2f", track.pan)))
                        Slider(track.pan, { onSetPan(index, it) }, valueRange = -1f..1f)
                    } else {
                        Text(stringResource(R.string.pan_disabled_for_mono_route), style = MaterialTheme.typography.bodySmall)
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each chip sends the negation of the current flag, so the change is
                        // applied through the callback, not kept locally.
                        FilterChip(track.muted, { onSetMute(index, !track.muted) }, { Text(stringResource(R.string.mute)) })
                        FilterChip(track.solo, { onSetSolo(index, !track.solo) }, { Text(stringResource(R.string.solo)) })
                        // One chip is shown per StereoRoute entry, and only the chip equal to the
                        // parsed stored route is selected.
                        StereoRoute.entries.forEach { r ->
                            FilterChip(route == r, { onSetOutput(index, r) }, { Text(routeLabel(r)) })
                        }
                    }
                    // If the track's stored bus is not among the available buses, no chip appears
                    // selected.
                    BusChips(buses, OutputBus.fromStorage(track.outputBus)) { onSetTrackChannel(index, it) }
                }
            }
        }
        Text(stringResource(R.string.click_output), fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.volume_percent, (state.clickVolume * 100).roundToInt()))
        Slider(state.clickVolume, onSetClickVolume, valueRange = 0f..1.5f)
        BusChips(buses, state.clickBus, onSetClickBus)
    }
}

/**
 * Each chip labels a 1-based channel pair derived from nativeCode. Code 0 shows channels 1 and 2,
 * and code 1 shows channels 3 and 4.
 */
@Composable
internal fun BusChips(buses: List<OutputBus>, selected: OutputBus, onSelect: (OutputBus) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        buses.forEach { bus ->
            FilterChip(bus == selected, { onSelect(bus) }, {
                Text(stringResource(R.string.output_bus_pair, bus.nativeCode * 2 + 1, bus.nativeCode * 2 + 2))
            })
        }
    }
}

@Composable
internal fun routeLabel(route: StereoRoute): String = stringResource(
    when (route) {
        StereoRoute.LEFT -> R.string.route_left
        StereoRoute.RIGHT -> R.string.route_right
        StereoRoute.BOTH -> R.string.route_both
    }
)

/**
 * CLICK uses the same click string as the click output section; every other type has its own
 * track_type string.
 */
@Composable
private fun trackTypeLabel(type: TrackType): String = when (type) {
    TrackType.CLICK -> stringResource(R.string.click)
    TrackType.GUIDE -> stringResource(R.string.track_type_guide)
    TrackType.DRUMS -> stringResource(R.string.track_type_drums)
    TrackType.PERCUSSION -> stringResource(R.string.track_type_percussion)
    TrackType.BASS -> stringResource(R.string.track_type_bass)
    TrackType.GUITAR -> stringResource(R.string.track_type_guitar)
    TrackType.KEYS -> stringResource(R.string.track_type_keys)
    TrackType.SYNTH -> stringResource(R.string.track_type_synth)
    TrackType.STRINGS -> stringResource(R.string.track_type_strings)
    TrackType.VOCALS -> stringResource(R.string.track_type_vocals)
    TrackType.PAD -> stringResource(R.string.track_type_pad)
    TrackType.OTHER -> stringResource(R.string.track_type_other)
}

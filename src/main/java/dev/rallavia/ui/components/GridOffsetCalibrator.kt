/*
 * Shows a calibration panel for the click grid's offset: the reference offset, the working offset
 * with its signed difference, a unit toggle and step buttons. The composable keeps no offset of
 * its own. Each button works out a new value from offsetMs and hands it to onOffsetChange, so the
 * caller must store it and pass it back as offsetMs for the next tap to build on it. The chosen
 * unit is the only local state, and beat steps are recomputed from bpm on each composition.
 */
package dev.rallavia.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rallavia.R
import kotlin.math.roundToLong

/**
 * Nudges the click grid's offset against a reference offset (the detected or stored one), in
 * milliseconds or in beats of the song's tempo. The result stays in the stored range 0..60000 ms.
 */
@Composable
fun GridOffsetCalibrator(
    currentOffsetMs: Long,
    offsetMs: Long,
    onOffsetChange: (Long) -> Unit,
    enabled: Boolean,
    bpm: Double?,
    modifier: Modifier = Modifier,
) {
    // Survives configuration changes and starts in milliseconds.
    val unit = rememberSaveable { mutableStateOf(CalibrationUnit.MILLISECONDS) }
    // Milliseconds per beat, e.g. 120 bpm gives 500 ms; null when bpm is missing, zero or
    // negative.
    val beatMs = bpm?.takeIf { it > 0 }?.let { 60_000.0 / it }
    // A quarter beat in BEATS; 1 and 10 ms in MILLISECONDS
    val steps = when (unit.value) {
        CalibrationUnit.MILLISECONDS -> listOf(-10.0, -1.0, 1.0, 10.0)
        // With no tempo the list is empty, so no step buttons appear.
        CalibrationUnit.BEATS -> beatMs?.let { listOf(-it / 4, it / 4) }.orEmpty()
    }
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.grid_calibration_title), fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(R.string.grid_calibration_help),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(stringResource(R.string.grid_calibration_detected, stringResource(R.string.grid_offset_value, currentOffsetMs.toString())))
        // Signed difference from the reference, e.g. offset 480 against reference 500 shows "-20
        // ms".
        Text(
            stringResource(R.string.grid_offset_value, offsetMs.toString()) + "  ·  " +
                stringResource(R.string.grid_calibration_delta, "%+d ms".format(offsetMs - currentOffsetMs)),
            fontWeight = FontWeight.Bold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = unit.value == CalibrationUnit.MILLISECONDS,
                onClick = { unit.value = CalibrationUnit.MILLISECONDS },
                label = { Text(stringResource(R.string.grid_calibration_unit_ms)) },
            )
            FilterChip(
                selected = unit.value == CalibrationUnit.BEATS,
                onClick = { unit.value = CalibrationUnit.BEATS },
                label = { Text(stringResource(R.string.grid_calibration_unit_beats)) },
            )
        }
        // Explains the empty button row when beats are chosen without a usable tempo.
        if (unit.value == CalibrationUnit.BEATS && beatMs == null) {
            Text(stringResource(R.string.grid_calibration_beats_requires_bpm), color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Steps round to whole milliseconds before clamping: at 90 bpm a quarter beat is
            // 166.67 ms, giving 167, and 50 - 167 clamps to 0.
            steps.forEach { step ->
                OutlinedButton(
                    onClick = { onOffsetChange((offsetMs + step.roundToLong()).coerceIn(0L, 60_000L)) },
                    enabled = enabled,
                ) {
                    // Millisecond labels come from the whole step, such as "+10" or "-1".
                    Text(if (unit.value == CalibrationUnit.BEATS) (if (step < 0) "-¼" else "+¼") else "%+d".format(step.toLong()))
                }
            }
            // Greyed out when the offset already equals the reference.
            TextButton(onClick = { onOffsetChange(currentOffsetMs) }, enabled = enabled && offsetMs != currentOffsetMs) {
                Text(stringResource(R.string.grid_calibration_reset))
            }
        }
    }
}

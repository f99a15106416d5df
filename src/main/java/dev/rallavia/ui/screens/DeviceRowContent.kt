/*
 * Renders one output device: a header row with its name, a type, channel and sample-rate summary,
 * and a selected pill, then a channel capability line and a full-width select button. It reads
 * only the given device and selectedOutputId. It reports a choice through onOutput with the device
 * id and its preferredRallaViaChannels, so the caller owns the selection and must pass the new id
 * back for the pill and button to update.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.rallavia.R
import dev.rallavia.audio.AudioDeviceManager
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors

/**
 * When selectedOutputId is null no device matches, so the pill stays hidden and the button stays
 * enabled.
 */
@Composable
internal fun DeviceRowContent(
    device: AudioDeviceManager.OutputDevice,
    selectedOutputId: Int?,
    onOutput: (Int, Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the name and details the leftover width, keeping the pill at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    device.productName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // USB is checked before Bluetooth, so a device flagged as both is labelled USB,
                // and anything else gets the generic Android audio label.
                val type = if (device.isUsb) {
                    stringResource(R.string.usb)
                } else if (device.isBluetooth) {
                    stringResource(R.string.bluetooth)
                } else {
                    stringResource(R.string.android_audio)
                }
                // The rate shown is the largest in sampleRates, or 0 if the list is empty; for
                // example, [44100, 48000] gives 48000.
                Text(
                    stringResource(
                        R.string.device_details,
                        type,
                        device.maxChannelCount,
                        device.sampleRates.maxOrNull() ?: 0,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (device.id == selectedOutputId) {
                RallaViaPill(stringResource(R.string.selected), RallaViaColors.mint)
            }
        }
        // The primary colour marks devices whose supportsMultichannel is true.
        Text(
            stringResource(
                R.string.device_channel_capability,
                device.maxChannelCount,
                device.preferredRallaViaChannels,
            ),
            color = if (device.supportsMultichannel) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // The currently selected output cannot be selected again.
        OutlinedButton(
            onClick = { onOutput(device.id, device.preferredRallaViaChannels) },
            modifier = Modifier.fillMaxWidth(),
            enabled = device.id != selectedOutputId,
        ) {
            // The label follows the enabled state, so the disabled button reads as selected.
            Text(
                if (device.id == selectedOutputId) {
                    stringResource(R.string.selected)
                } else {
                    stringResource(R.string.select)
                },
            )
        }
    }
}

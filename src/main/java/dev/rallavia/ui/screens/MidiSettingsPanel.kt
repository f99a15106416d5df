/*
 * Builds the MIDI settings screen from the application's shared MIDI objects. It collects the
 * device list, input monitor, send state, learn state, stored mappings and clock state as
 * lifecycle-aware state, so any change to them recomposes the panels. Device rows call the
 * manager's connectInput and connectOutput. The monitor and send panels each show their one
 * connected side with a disconnect button. The learn panel lists every MidiAction with its binding
 * for the connected input and starts, cancels, replaces or removes bindings, and small helpers
 * turn enum values and messages into localized labels.
 */
package dev.rallavia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.R
import dev.rallavia.RallaViaApplication
import dev.rallavia.midi.MidiAction
import dev.rallavia.midi.MidiConnectionState
import dev.rallavia.midi.MidiDeviceDescriptor
import dev.rallavia.midi.MidiDeviceManager
import dev.rallavia.midi.MidiMessageEvent
import dev.rallavia.midi.MidiMessageSignature
import dev.rallavia.midi.MidiMonitorState
import dev.rallavia.midi.MidiPortDescriptor
import dev.rallavia.midi.MidiSendState
import dev.rallavia.midi.MidiTransport
import dev.rallavia.ui.components.RallaViaPanel
import dev.rallavia.ui.components.RallaViaPill
import dev.rallavia.ui.theme.RallaViaColors
import java.util.Locale

/**
 * The MIDI settings: devices by transport with their receive and send ports, the monitor, MIDI
 * learn per action, the clock, and the loaded song's timeline cues.
 */
@Composable
fun MidiSettingsPanel(modifier: Modifier = Modifier) {
    // The cast requires the application class to be RallaViaApplication; any other Application
    // subclass makes this line throw ClassCastException.
    val app = LocalContext.current.applicationContext as RallaViaApplication
    val midi = app.midiDevices
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // panels stop updating in the background and pick up the current values on return.
    val devices by midi.devices.collectAsStateWithLifecycle()
    val monitor by midi.monitor.collectAsStateWithLifecycle()
    val send by midi.send.collectAsStateWithLifecycle()
    val learn by app.midiLearn.state.collectAsStateWithLifecycle()
    val mappings by app.midiLearn.mappings.collectAsStateWithLifecycle()
    val clock by app.midiClock.state.collectAsStateWithLifecycle()
    // The MIDI service may answer only after the start.
    LaunchedEffect(Unit) { midi.refresh() }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        RallaViaPanel {
            Title(stringResource(R.string.midi_settings_title), stringResource(R.string.midi_settings_desc))
            // With no devices only this notice shows; the grouping below then iterates over
            // nothing and emits no transport headers.
            if (devices.isEmpty()) Text(stringResource(R.string.midi_no_devices), color = RallaViaColors.TextMuted)
            // groupBy keeps the order in which each transport first appears and the device order
            // inside each group. For example, devices [USB a, BLUETOOTH b, USB c] render as USB:
            // a, c and then BLUETOOTH: b.
            devices.groupBy { it.transport }.forEach { (transport, group) ->
                Text(transportLabel(transport), style = MaterialTheme.typography.labelLarge, color = RallaViaColors.Accent)
                // Each device row receives both the monitor and send states, so it can mark the
                // single receive port and the single send port that are currently in use.
                group.forEach { device -> DeviceRow(device, midi, monitor, send) }
            }
            Text(stringResource(R.string.midi_monitor_title), fontWeight = FontWeight.Bold)
            // The trailing lambda is the disconnect slot. ConnectionRow shows it for every state
            // except DISCONNECTED, so an OPENING or ERROR input can also be disconnected.
            ConnectionRow(monitor.connectionState, monitor.error, monitor.deviceName, monitor.portNumber) {
                OutlinedButton(onClick = midi::disconnectInput) { Text(stringResource(R.string.midi_disconnect)) }
            }
            // While no message has arrived, lastMessage is null and the waiting text shows.
            // Otherwise the message is named the same way Learn names signatures.
            Text(monitor.lastMessage?.let { stringResource(R.string.midi_monitor_last, messageLabel(it)) } ?: stringResource(R.string.midi_monitor_waiting))
            Text("${stringResource(R.string.midi_messages)}: ${monitor.receivedMessages}", color = RallaViaColors.TextMuted)
        }

        RallaViaPanel {
            Title(stringResource(R.string.midi_send_title), stringResource(R.string.midi_send_desc))
            ConnectionRow(send.connectionState, send.error, send.deviceName, send.portNumber) {
                OutlinedButton(onClick = midi::disconnectOutput) { Text(stringResource(R.string.midi_send_disconnect)) }
            }
            Text("${stringResource(R.string.midi_messages)}: ${send.sentMessages}", color = RallaViaColors.TextMuted)
        }

        RallaViaPanel {
            Title(stringResource(R.string.midi_learn_title), stringResource(R.string.midi_learn_desc))
            // Only CONNECTED counts as receiving. OPENING and ERROR disable every Learn and
            // Replace button below, while Cancel and Remove stay usable.
            val receiving = monitor.connectionState == MidiConnectionState.CONNECTED
            // The warning also shows when the input is connected but the learner reports an error.
            if (!receiving || learn.error != null) Text(stringResource(R.string.midi_learn_connect_first), color = RallaViaColors.amber)
            learn.capturedLabel?.let { Text(stringResource(R.string.midi_learn_captured, it), color = RallaViaColors.mint) }
            MidiAction.entries.forEach { action ->
                val mapping = app.midiLearn.mappingForConnected(action)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(actionLabel(action), fontWeight = FontWeight.SemiBold)
                        // While this action is learning, the waiting text replaces its binding.
                        // Otherwise the signature label shows, or the unassigned text when there
                        // is no mapping or it has no signature.
                        Text(
                            if (learn.learningAction == action) stringResource(R.string.midi_learn_waiting)
                            else mapping?.signature?.label() ?: stringResource(R.string.midi_learn_unassigned),
                            color = RallaViaColors.TextMuted,
                        )
                        // Another action on this endpoint answering the same message fires with it.
                        if (mapping != null && mappings.any { it.id != mapping.id && it.deviceStableKey == mapping.deviceStableKey && it.portNumber == mapping.portNumber && it.signature == mapping.signature }) {
                            // The check runs over every stored mapping, compared by device key,
                            // port number and signature. For example, PLAY_PAUSE and STOP both
                            // bound to the same message on port 0 of one device makes both rows
                            // show this warning.
                            Text(stringResource(R.string.midi_learn_ambiguous), color = RallaViaColors.Danger)
                        }
                    }
                    // learningAction holds a single action, so at most one row shows Cancel in
                    // place of its Learn and Remove buttons.
                    if (learn.learningAction == action) {
                        TextButton(onClick = app.midiLearn::cancelLearn) { Text(stringResource(R.string.midi_learn_cancel)) }
                    } else {
                        TextButton(onClick = { app.midiLearn.startLearn(action) }, enabled = receiving) {
                            // The label reads Learn for an unbound action and Replace for a bound
                            // one; both call startLearn.
                            Text(stringResource(if (mapping == null) R.string.midi_learn_learn else R.string.midi_learn_replace))
                        }
                        if (mapping != null) {
                            TextButton(onClick = { app.midiLearn.removeMapping(action) }) { Text(stringResource(R.string.midi_learn_remove)) }
                        }
                    }
                }
            }
        }

        RallaViaPanel {
            Title(stringResource(R.string.midi_clock_title), stringResource(R.string.midi_clock_desc))
            // The switch is driven by clock.enabled from the state flow, so it moves only once the
            // clock reports the new value.
            SwitchRow(stringResource(R.string.midi_clock_enable), clock.enabled, app.midiClock::setEnabled)
            SwitchRow(stringResource(R.string.midi_clock_transport), clock.transportMessagesEnabled, app.midiClock::setTransportMessagesEnabled)
            Text(stringResource(if (clock.running) R.string.midi_clock_running else R.string.midi_clock_idle), fontWeight = FontWeight.SemiBold)
            // Nothing shows while effectiveBpm is null. Locale.ROOT keeps a dot decimal in every
            // locale, so 120.04 prints as 120.0.
            clock.effectiveBpm?.let { Text(stringResource(R.string.midi_clock_bpm, String.format(Locale.ROOT, "%.1f", it))) }
            Text(stringResource(R.string.midi_clock_pulses_sent, clock.pulsesSent.toInt()), color = RallaViaColors.TextMuted)
        }

        RallaViaPanel {
            // MidiTimelineCueControls takes no arguments here and supplies its own data.
            MidiTimelineCueControls()
        }
    }
}

/**
 * A port counts as in use when the state's device stableKey and port number both match, not the
 * device name. A matched port shows a pill with its state, including OPENING or ERROR; every other
 * port shows a Connect button.
 */
@Composable
private fun DeviceRow(device: MidiDeviceDescriptor, midi: MidiDeviceManager, monitor: MidiMonitorState, send: MidiSendState) {
    Text(device.name, fontWeight = FontWeight.Bold)
    PortList(stringResource(R.string.midi_receive_ports), device.receivePorts, stringResource(R.string.midi_device_no_receive_ports)) { port ->
        if (monitor.deviceStableKey == device.stableKey && monitor.portNumber == port.number) {
            RallaViaPill(connectionLabel(monitor.connectionState, monitor.error), RallaViaColors.mint)
        } else {
            OutlinedButton(onClick = { midi.connectInput(device, port.number) }) { Text(stringResource(R.string.midi_connect)) }
        }
    }
    PortList(stringResource(R.string.midi_send_ports), device.sendPorts, stringResource(R.string.midi_send_no_ports)) { port ->
        if (send.deviceStableKey == device.stableKey && send.portNumber == port.number) {
            RallaViaPill(connectionLabel(send.connectionState, send.error), RallaViaColors.mint)
        } else {
            OutlinedButton(onClick = { midi.connectOutput(device, port.number) }) { Text(stringResource(R.string.midi_connect)) }
        }
    }
}

/**
 * Draws the title, then the empty text when there are no ports, then one row per port with its
 * label and the caller's action slot.
 */
@Composable
private fun PortList(title: String, ports: List<MidiPortDescriptor>, empty: String, action: @Composable (MidiPortDescriptor) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelMedium, color = RallaViaColors.TextMuted)
    if (ports.isEmpty()) Text(empty, color = RallaViaColors.TextFaint)
    ports.forEach { port ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // listOfNotNull drops a null port name. Port 0 named Out joins as the port-number
            // text, a dot separator and Out; an unnamed port shows only the number text.
            Text(listOfNotNull(stringResource(R.string.midi_port_number, port.number), port.name).joinToString(" · "), Modifier.weight(1f))
            action(port)
        }
    }
}

/** The state of one side; while it is not disconnected, [disconnect] ends it. */
@Composable
private fun ConnectionRow(state: MidiConnectionState, error: String?, deviceName: String?, port: Int?, disconnect: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A null port yields a null where, which listOfNotNull drops along with a null device
        // name. So a disconnected side with neither shows only its state label.
        val where = port?.let { stringResource(R.string.midi_port_number, it) }
        Text(listOfNotNull(connectionLabel(state, error), deviceName, where).joinToString(" · "), Modifier.weight(1f))
        if (state != MidiConnectionState.DISCONNECTED) disconnect()
    }
}

/**
 * The when is exhaustive over MidiConnectionState. An ERROR with a null message formats with an
 * empty string.
 */
@Composable
private fun connectionLabel(state: MidiConnectionState, error: String?): String = when (state) {
    MidiConnectionState.CONNECTED -> stringResource(R.string.midi_connected)
    MidiConnectionState.OPENING -> stringResource(R.string.midi_opening)
    MidiConnectionState.DISCONNECTED -> stringResource(R.string.midi_disconnected)
    MidiConnectionState.ERROR -> stringResource(R.string.midi_error, error.orEmpty())
}

@Composable
private fun Title(title: String, description: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
    Text(description, color = RallaViaColors.TextMuted)
}

/**
 * The row is stateless: checked always comes from the caller, and a toggle only reports the new
 * value through onChange.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun transportLabel(transport: MidiTransport): String = stringResource(
    when (transport) {
        MidiTransport.USB -> R.string.midi_transport_usb
        MidiTransport.BLUETOOTH -> R.string.midi_transport_bluetooth
        MidiTransport.VIRTUAL -> R.string.midi_transport_virtual
        MidiTransport.UNKNOWN -> R.string.midi_transport_unknown
    },
)

/**
 * The when is exhaustive, so a new MidiAction entry fails to compile here. The learn panel
 * iterates MidiAction.entries, so new entries also appear there as rows.
 */
@Composable
private fun actionLabel(action: MidiAction): String = stringResource(
    when (action) {
        MidiAction.PLAY_PAUSE -> R.string.midi_action_play_pause
        MidiAction.STOP -> R.string.midi_action_stop
        MidiAction.STOP_ALL -> R.string.midi_action_stop_all
        MidiAction.NEXT_SECTION -> R.string.midi_action_next_section
        MidiAction.PREVIOUS_SECTION -> R.string.midi_action_previous_section
        MidiAction.CLICK_TOGGLE -> R.string.midi_action_click_toggle
        MidiAction.GUIDE_TOGGLE -> R.string.midi_action_guide_toggle
        MidiAction.LOOP_TOGGLE -> R.string.midi_action_loop_toggle
    },
)

/** A message as Learn would name it; kinds Learn cannot bind show their kind. */
private fun messageLabel(event: MidiMessageEvent): String = MidiMessageSignature(event.kind, event.channel, event.data1).label()

/*
 * Immutable snapshot of MIDI output: connection state, selected device and port, sent-message
 * count and last error.
 */
package dev.rallavia.midi

data class MidiSendState(
    val connectionState: MidiConnectionState = MidiConnectionState.DISCONNECTED,
    val deviceStableKey: String? = null,
    val deviceName: String? = null,
    val androidDeviceId: Int? = null,
    val portNumber: Int? = null,
    val sentMessages: Long = 0,
    val error: String? = null,
)

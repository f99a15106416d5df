package dev.rallavia.midi

/**
 * The receive side, sibling of [MidiSendState]: the device output port the app listens to.
 */
data class MidiMonitorState(
    val connectionState: MidiConnectionState = MidiConnectionState.DISCONNECTED,
    val deviceStableKey: String? = null,
    val deviceName: String? = null,
    val androidDeviceId: Int? = null,
    val portNumber: Int? = null,
    val receivedMessages: Long = 0,
    val lastMessage: MidiMessageEvent? = null,
    val error: String? = null,
)

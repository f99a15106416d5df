package dev.rallavia.midi

/**
 * One MIDI device as listed. Receive ports are the device's output ports (the app listens to them),
 * send ports its input ports (the app writes to them).
 */
data class MidiDeviceDescriptor(
    val stableKey: String,
    val androidDeviceId: Int,
    val name: String,
    val transport: MidiTransport,
    val receivePorts: List<MidiPortDescriptor>,
    val sendPorts: List<MidiPortDescriptor>,
)

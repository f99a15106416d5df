package dev.rallavia.midi

/** MIDI message paired with the exact stable input endpoint that produced it. */
data class MidiInboundEvent(
    val deviceStableKey: String,
    val portNumber: Int,
    val message: MidiMessageEvent,
)

/*
 * Carries one MIDI message as kind, status, optional channel, data bytes and timestamp.
 */
package dev.rallavia.midi

data class MidiMessageEvent(
    val kind: MidiMessageKind,
    val status: Int,
    val channel: Int? = null,
    val data1: Int? = null,
    val data2: Int? = null,
    val timestampNanos: Long = 0L
)

/*
 * Holds one MIDI message tied to a song section, clamps its fields to MIDI ranges, and encodes it
 * as raw bytes or a readable label.
 */
package dev.rallavia.midi

import java.util.UUID

data class MidiTimelineCue(
    val id: String = UUID.randomUUID().toString(),
    val songId: String,
    val sectionId: String,
    val type: MidiTimelineCueType,
    val channel: Int = 1,
    val data1: Int = 0,
    val data2: Int = 0,
    val enabled: Boolean = true,
) {
    /**
     * Clamps to the 1-based channels 1..16 and to 7-bit data 0..127, so a value never spills into
     * the status nibble or sets a data byte's high bit.
     */
    fun normalized(): MidiTimelineCue = copy(
        channel = channel.coerceIn(1, 16),
        data1 = data1.coerceIn(0, 127),
        data2 = data2.coerceIn(0, 127),
    )

    fun toMidiBytes(): ByteArray {
        val normalized = normalized()
        val status = when (normalized.type) {
            // The status byte is the type nibble plus the zero-based channel; for example, channel
            // 10 gives 0xC0 or 9 = 0xC9.
            MidiTimelineCueType.PROGRAM_CHANGE -> 0xC0 or (normalized.channel - 1)
            MidiTimelineCueType.CONTROL_CHANGE -> 0xB0 or (normalized.channel - 1)
        }
        return when (normalized.type) {
            // A program change carries one data byte, so data2 is dropped.
            MidiTimelineCueType.PROGRAM_CHANGE -> byteArrayOf(
                status.toByte(),
                normalized.data1.toByte(),
            )
            MidiTimelineCueType.CONTROL_CHANGE -> byteArrayOf(
                status.toByte(),
                normalized.data1.toByte(),
                normalized.data2.toByte(),
            )
        }
    }

    /**
     * Uses the unclamped fields, so it can show values that toMidiBytes would clamp.
     */
    fun label(): String = when (type) {
        MidiTimelineCueType.PROGRAM_CHANGE -> "Program $data1 · CH $channel"
        MidiTimelineCueType.CONTROL_CHANGE -> "CC $data1 = $data2 · CH $channel"
    }
}

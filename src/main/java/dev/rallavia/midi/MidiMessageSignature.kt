/*
 * Decides which MIDI messages count as a binding, such as a chosen note or controller. capture
 * turns a sample event into a signature, matches tests each later event against that signature,
 * and label builds display text for it. A null channel or data1 in a signature acts as a wildcard,
 * so the one signature type covers both channel messages and channel-less transport messages.
 */
package dev.rallavia.midi

data class MidiMessageSignature(
    val kind: MidiMessageKind,
    val channel: Int? = null,
    val data1: Int? = null
) {
    /**
     * Kind must be equal, while channel and data1 are compared only when the signature sets them;
     * a signature with channel 2 rejects an event on channel 3.
     */
    fun matches(event: MidiMessageEvent): Boolean {
        if (event.kind != kind) return false
        if (channel != null && event.channel != channel) return false
        if (data1 != null && event.data1 != data1) return false
        // A note-on with zero velocity is a note-off and does not trigger.
        return when (kind) {
            MidiMessageKind.NOTE_ON -> (event.data2 ?: 0) > 0
            // A control change needs a value to be present, so a value of 0 still matches.
            MidiMessageKind.CONTROL_CHANGE -> event.data2 != null
            else -> true
        }
    }

    /**
     * A missing channel is shown as 1 and a missing number as 0, so Note 60 with no channel reads
     * "Note 60 · CH 1".
     */
    fun label(): String =
        when (kind) {
            MidiMessageKind.NOTE_ON -> "Note ${data1 ?: 0} · CH ${channel ?: 1}"
            MidiMessageKind.CONTROL_CHANGE -> "CC ${data1 ?: 0} · CH ${channel ?: 1}"
            MidiMessageKind.PROGRAM_CHANGE -> "Program ${data1 ?: 0} · CH ${channel ?: 1}"
            MidiMessageKind.START -> "MIDI Start"
            MidiMessageKind.CONTINUE -> "MIDI Continue"
            MidiMessageKind.STOP -> "MIDI Stop"
            else -> kind.name.replace('_', ' ')
        }

    companion object {
        /**
         * Returns null when an event cannot serve as a sample: a note-on with zero or absent
         * velocity, a control change lacking its number or value, a program change lacking its
         * number, or any unlisted kind. Start, continue and stop keep only their kind, so they
         * match on any channel.
         */
        fun capture(event: MidiMessageEvent): MidiMessageSignature? =
            when (event.kind) {
                MidiMessageKind.NOTE_ON ->
                    if ((event.data2 ?: 0) > 0 && event.data1 != null) {
                        MidiMessageSignature(
                            kind = event.kind,
                            channel = event.channel,
                            data1 = event.data1
                        )
                    } else {
                        null
                    }
                MidiMessageKind.CONTROL_CHANGE ->
                    if (event.data1 != null && event.data2 != null) {
                        MidiMessageSignature(
                            kind = event.kind,
                            channel = event.channel,
                            data1 = event.data1
                        )
                    } else {
                        null
                    }
                MidiMessageKind.PROGRAM_CHANGE ->
                    if (event.data1 != null) {
                        MidiMessageSignature(
                            kind = event.kind,
                            channel = event.channel,
                            data1 = event.data1
                        )
                    } else {
                        null
                    }
                MidiMessageKind.START,
                MidiMessageKind.CONTINUE,
                MidiMessageKind.STOP -> MidiMessageSignature(kind = event.kind)
                else -> null
            }
    }
}

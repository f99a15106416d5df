/*
 * Links one MIDI message signature on a device port to an action.
 */
package dev.rallavia.midi

import java.util.UUID

data class MidiMapping(
    val id: String = UUID.randomUUID().toString(),
    val deviceStableKey: String,
    val portNumber: Int,
    val signature: MidiMessageSignature,
    val action: MidiAction
)

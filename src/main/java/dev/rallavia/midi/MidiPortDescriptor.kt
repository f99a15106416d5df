/*
 * Pairs a port number with a name that may be null.
 */
package dev.rallavia.midi

data class MidiPortDescriptor(
    val number: Int,
    val name: String?
)

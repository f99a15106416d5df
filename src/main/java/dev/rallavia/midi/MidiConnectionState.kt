/*
 * Connection phases; the clock runs only while the send side is CONNECTED.
 */
package dev.rallavia.midi

enum class MidiConnectionState {
    DISCONNECTED,
    OPENING,
    CONNECTED,
    ERROR,
}

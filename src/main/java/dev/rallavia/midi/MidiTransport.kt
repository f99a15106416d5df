/*
 * Transport kinds a MIDI connection can be labeled with.
 */
package dev.rallavia.midi

enum class MidiTransport { USB, BLUETOOTH, VIRTUAL, UNKNOWN }

package dev.rallavia.midi

/**
 * Stored in the mappings file by name, so renaming an entry drops saved mappings.
 */
enum class MidiMessageKind {
    NOTE_OFF,
    NOTE_ON,
    POLY_PRESSURE,
    CONTROL_CHANGE,
    PROGRAM_CHANGE,
    CHANNEL_PRESSURE,
    PITCH_BEND,
    CLOCK,
    START,
    CONTINUE,
    STOP,
    /** System exclusive, system common and the remaining real-time bytes. */
    OTHER,
}

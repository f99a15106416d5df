/*
 * Cue kinds; declaration order decides the store's sort within a section.
 */
package dev.rallavia.midi

enum class MidiTimelineCueType { PROGRAM_CHANGE, CONTROL_CHANGE }

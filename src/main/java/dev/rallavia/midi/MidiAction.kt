/*
 * Names the transport, section-navigation and toggle commands for MIDI control.
 */
package dev.rallavia.midi

enum class MidiAction {
    PLAY_PAUSE,
    STOP,
    STOP_ALL,
    NEXT_SECTION,
    PREVIOUS_SECTION,
    CLICK_TOGGLE,
    GUIDE_TOGGLE,
    LOOP_TOGGLE,
}

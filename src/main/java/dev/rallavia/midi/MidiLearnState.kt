/*
 * Holds the progress of one MIDI learn attempt; learning is active while an action is set.
 */
package dev.rallavia.midi

data class MidiLearnState(
    val learningAction: MidiAction? = null,
    val deviceStableKey: String? = null,
    val portNumber: Int? = null,
    val capturedLabel: String? = null,
    val error: String? = null
) {
    val isLearning: Boolean
        get() = learningAction != null
}

/*
 * Names the phases the audio transport passes through, including error.
 */
package dev.rallavia.audio

enum class EngineState {
    IDLE,
    LOADING,
    READY,
    PLAYING,
    PAUSED,
    SEEKING,
    STOPPING,
    ERROR
}

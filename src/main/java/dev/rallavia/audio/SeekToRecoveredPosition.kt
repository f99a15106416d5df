/*
 * Seeks the native engine straight to a recovered millisecond position, with no clamping applied.
 */
package dev.rallavia.audio

suspend fun AudioEngineController.seekToRecoveredPosition(recoveredPosition: Long) {
    native.seekToMs(recoveredPosition)
}

/*
 * Clamps the target into 0..duration before seeking, so 9000 with duration 5000 seeks to 5000.
 */
package dev.rallavia.audio

fun AudioEngineController.seekWithinDuration(ms: Long, duration: Long) {
    native.seekToMs(ms.coerceIn(0L, duration))
}

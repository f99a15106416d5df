/*
 * Promotes the preloaded song in the native engine, crossfading over crossfadeMs at the master
 * volume taken from the given state.
 */
package dev.rallavia.audio

fun AudioEngineController.promotePreloaded(crossfadeMs: Int, before: PlayerState): Boolean {
    return native.promotePreloaded(crossfadeMs, before.masterVolume)
}

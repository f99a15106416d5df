/*
 * Holds one track's mixer state: level, pan, mute, solo and output routing.
 */
package dev.rallavia.remote

data class RemoteMixerTrack(
    val id: String,
    val name: String,
    val type: String,
    val volume: Float,
    val pan: Float,
    val muted: Boolean,
    val solo: Boolean,
    val outputRoute: String,
    val outputBus: Int
)

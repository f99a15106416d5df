/*
 * Lists the mixer settings a remote mutation can change.
 */
package dev.rallavia.remote

enum class RemoteMixerParameter {
    MASTER_VOLUME,
    TRACK_VOLUME,
    TRACK_PAN,
    TRACK_MUTE,
    TRACK_SOLO,
    TRACK_OUTPUT_ROUTE,
    TRACK_OUTPUT_BUS
}

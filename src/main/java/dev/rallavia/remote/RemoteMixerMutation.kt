/*
 * Describes one remote mixer change and normalizes it before use. normalized() trims and caps the
 * text fields and drops non-finite floats. It then calls validate, which checks that each
 * parameter has the target and value field it needs. The codec and the coalescer both call
 * normalized(), so an invalid mutation surfaces there as IllegalArgumentException.
 */
package dev.rallavia.remote

import java.util.UUID

data class RemoteMixerMutation(
    val requestId: String = UUID.randomUUID().toString(),
    val parameter: RemoteMixerParameter,
    val trackId: String? = null,
    val floatValue: Float? = null,
    val boolValue: Boolean? = null,
    val stringValue: String? = null,
    val intValue: Int? = null
) {
    /**
     * Master changes get the key "|MASTER_VOLUME" and track changes get keys such as
     * "t1|TRACK_PAN", so one key covers one parameter of one track.
     */
    val coalescingKey: String
        get() = "${trackId.orEmpty()}|${parameter.name}"

    fun normalized(): RemoteMixerMutation {
        // A NaN or infinite float becomes null here, so validate reports it as out of range
        // instead of comparing it.
        val result = copy(
            requestId = requestId.trim().take(80),
            trackId = trackId?.trim()?.take(128)?.takeIf { it.isNotBlank() },
            floatValue = floatValue?.takeIf { it.isFinite() },
            stringValue = stringValue?.trim()?.take(24)?.takeIf { it.isNotBlank() }
        )
        validate(result)
        return result
    }

    companion object {
        private fun validate(value: RemoteMixerMutation) {
            require(value.requestId.isNotBlank()) { "Mixer request ID is required." }
            when (value.parameter) {
                RemoteMixerParameter.MASTER_VOLUME -> {
                    require(value.trackId == null) { "Master mutation cannot target a track." }
                    // Accepts 0 to 1.25 inclusive, so 1.3 fails.
                    require(value.floatValue != null && value.floatValue in 0f..1.25f) {
                        "Master volume is out of range."
                    }
                }
                RemoteMixerParameter.TRACK_VOLUME -> {
                    requireTrack(value)
                    require(value.floatValue != null && value.floatValue in 0f..1.25f) {
                        "Track volume is out of range."
                    }
                }
                RemoteMixerParameter.TRACK_PAN -> {
                    requireTrack(value)
                    require(value.floatValue != null && value.floatValue in -1f..1f) { "Track pan is out of range." }
                }
                RemoteMixerParameter.TRACK_MUTE,
                RemoteMixerParameter.TRACK_SOLO -> {
                    requireTrack(value)
                    require(value.boolValue != null) { "Mixer toggle requires a boolean value." }
                }
                RemoteMixerParameter.TRACK_OUTPUT_ROUTE -> {
                    requireTrack(value)
                    // This check runs after trimming, and case is not changed, so " RIGHT " passes
                    // while "left" fails.
                    require(value.stringValue in setOf("BOTH", "LEFT", "RIGHT")) {
                        "Track output route is invalid."
                    }
                }
                RemoteMixerParameter.TRACK_OUTPUT_BUS -> {
                    requireTrack(value)
                    // A null intValue is not in the range, so it also fails here.
                    require(value.intValue in 0..3) {
                        "Track output bus is invalid."
                    }
                }
            }
        }

        private fun requireTrack(value: RemoteMixerMutation) {
            require(value.trackId != null) { "Mixer track mutation requires a track ID." }
        }
    }
}

/*
 * Holds one timecode; label pads each field to two digits and puts a semicolon before drop-frame
 * frames, e.g. 00:01:00;02.
 */
package dev.rallavia.timecode

data class LtcTimecode(
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
    val frames: Int,
    val dropFrame: Boolean,
) {
    fun label(): String {
        val separator = if (dropFrame) ";" else ":"
        return "%02d:%02d:%02d%s%02d".format(hours, minutes, seconds, separator, frames)
    }
}

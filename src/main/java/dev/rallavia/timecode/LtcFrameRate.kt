/*
 * Timecode frame rates; entry order matters because the audio engine sends each ordinal to native
 * code.
 */
package dev.rallavia.timecode

enum class LtcFrameRate(
    val nominalFps: Int,
    val exactFps: Double,
    val dropFrame: Boolean,
    val displayLabel: String,
) {
    FPS_24(24, 24.0, false, "24 fps"),
    FPS_25(25, 25.0, false, "25 fps"),
    FPS_29_97_DF(30, 30_000.0 / 1001.0, true, "29.97 DF"),
    FPS_30(30, 30.0, false, "30 fps"),
}

/*
 * Holds one song's timecode output settings and derives from them whether output may run and which
 * physical channel it uses. normalized() keeps stored and loaded values inside fixed ranges.
 */
package dev.rallavia.timecode

import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute

data class TimecodeSettings(
    val enabled: Boolean = false,
    val safetyArmed: Boolean = false,
    val frameRate: LtcFrameRate = LtcFrameRate.FPS_30,
    val offsetMs: Long = 0L,
    val outputBus: OutputBus = OutputBus.OUT_1_2,
    val outputRoute: StereoRoute = StereoRoute.RIGHT,
    val level: Float = 0.45f
) {
    /**
     * Output needs both the enable flag and the safety arm, and the route must be a single side
     * rather than BOTH.
     */
    val canEmit: Boolean get() = enabled && safetyArmed && outputRoute != StereoRoute.BOTH

    /**
     * Each bus spans two channels, with RIGHT taking the odd one. For example, nativeCode 1 with
     * RIGHT gives 1*2+1 = 3.
     */
    val physicalChannelIndex: Int
        get() = outputBus.nativeCode * 2 +
            if (outputRoute == StereoRoute.RIGHT) 1 else 0

    /**
     * The offset is clamped to ±86,400,000 ms (one day), BOTH becomes RIGHT, and the level is kept
     * within 0.05 to 0.85.
     */
    fun normalized(): TimecodeSettings = copy(
        offsetMs = offsetMs.coerceIn(-24L * 60L * 60L * 1_000L, 24L * 60L * 60L * 1_000L),
        outputRoute = if (outputRoute == StereoRoute.BOTH) StereoRoute.RIGHT else outputRoute,
        level = level.coerceIn(0.05f, 0.85f)
    )
}

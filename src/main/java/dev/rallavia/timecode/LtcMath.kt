/*
 * Converts a playback position into a frame count, then into an hours-minutes-seconds-frames
 * timecode that wraps at 24 hours. Both conversions normalize the settings first, and timecode
 * builds on frameIndex.
 */
package dev.rallavia.timecode

import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

object LtcMath {
    /**
     * Adds the offset, clamps negatives to zero and rounds down, so 1000 ms at 29.97 fps gives
     * frame 29.
     */
    fun frameIndex(positionMs: Long, settings: TimecodeSettings): Long {
        val normalized = settings.normalized()
        val timelineMs = (positionMs + normalized.offsetMs).coerceAtLeast(0L)
        return floor(timelineMs * normalized.frameRate.exactFps / 1000.0).toLong()
    }

    fun timecode(positionMs: Long, settings: TimecodeSettings): LtcTimecode {
        val normalized = settings.normalized()
        val rate = normalized.frameRate
        var frames = frameIndex(positionMs, normalized)

        if (rate.dropFrame) {
            // Drop-frame: skip frame labels 0 and 1 at the start of every minute except each tenth minute.
            val framesPer10Minutes = 17_982L
            val framesPerDroppedMinute = 1_798L
            val framesPer24Hours = 2_589_408L
            frames %= framesPer24Hours
            val tenMinuteBlocks = frames / framesPer10Minutes
            val remainder = frames % framesPer10Minutes
            // Each full ten-minute block skipped 18 labels; for a count of 1800, remainder is
            // 1800, (1798 / 1798) * 2 adds 2, and the label reads 00:01:00;02.
            frames += 18L * tenMinuteBlocks
            if (remainder >= 2L) {
                frames += ((remainder - 2L) / framesPerDroppedMinute) * 2L
            }
        } else {
            val framesPer24Hours = rate.nominalFps.toLong() * 60L * 60L * 24L
            frames %= framesPer24Hours
        }

        // Fields are split by the nominal 30, not 29.97, because drop-frame counts were already
        // turned into label numbers above.
        val frame = (frames % rate.nominalFps).toInt()
        val totalSeconds = frames / rate.nominalFps
        val second = (totalSeconds % 60L).toInt()
        val totalMinutes = totalSeconds / 60L
        val minute = (totalMinutes % 60L).toInt()
        val hour = ((totalMinutes / 60L) % 24L).toInt()
        return LtcTimecode(hour, minute, second, frame, rate.dropFrame)
    }

    fun frameDurationUs(frameRate: LtcFrameRate): Double = 1_000_000.0 / frameRate.exactFps
}

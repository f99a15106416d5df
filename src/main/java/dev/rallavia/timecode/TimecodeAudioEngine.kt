/*
 * Wraps a native timecode audio engine behind a handle that is created at construction and zeroed
 * by close. configure pushes normalized settings and a channel count, syncPlayback feeds transport
 * position and tempo, and diagnostics reads the native state back. After close, configure throws,
 * while the other calls return false, do nothing or report a closed state.
 */
package dev.rallavia.timecode

import dev.rallavia.debug.RallaViaDebugLog
import java.io.Closeable

class TimecodeAudioEngine : Closeable {
    /**
     * Zero means closed; each public method checks it before calling native code.
     */
    private var handle: Long = nativeCreate()

    data class Diagnostics(
        val outputChannelCount: Int,
        val routeAvailable: Boolean,
        val emitting: Boolean,
        val lastError: String,
    )

    fun configure(
        settings: TimecodeSettings,
        outputDeviceId: Int,
        requestedChannels: Int,
    ): Boolean {
        check(handle != 0L)
        val normalized = settings.normalized()
        RallaViaDebugLog.action(
            "TIMECODE",
            "NATIVE_CONFIG active=${normalized.canEmit} fps=${normalized.frameRate} " +
                "offsetMs=${normalized.offsetMs} bus=${normalized.outputBus} " +
                "route=${normalized.outputRoute} level=${normalized.level}",
        )
        // The frame rate travels as its enum ordinal, and the channel request is first rounded
        // down to 2, 4, 6 or 8.
        val ok = nativeConfigure(
            handle = handle,
            enabled = normalized.canEmit,
            frameRateCode = normalized.frameRate.ordinal,
            offsetMs = normalized.offsetMs,
            bus = normalized.outputBus.nativeCode,
            route = normalized.outputRoute.nativeCode,
            level = normalized.level,
            outputDeviceId = outputDeviceId,
            requestedChannels = normalizeOutputChannels(requestedChannels),
        )
        // A native failure is only logged; the caller decides what to do with false.
        if (!ok) {
            RallaViaDebugLog.error("TIMECODE", "NATIVE_CONFIG failed: ${nativeLastError(handle)}")
        }
        return ok
    }

    fun syncPlayback(
        playing: Boolean,
        positionMs: Long,
        tempoRatio: Float,
        hardSync: Boolean = false,
    ): Boolean {
        if (handle == 0L) return false
        // Tempo is clamped to 0.75..1.50, so a request of 2.0 reaches native code as 1.5.
        val ok = nativeSyncPlayback(
            handle = handle,
            playing = playing,
            positionMs = positionMs,
            tempoRatio = tempoRatio.coerceIn(0.75f, 1.50f),
            hardSync = hardSync,
        )
        if (!ok) {
            RallaViaDebugLog.error("TIMECODE", "SYNC failed: ${nativeLastError(handle)}")
        }
        return ok
    }

    fun disarm() {
        if (handle == 0L) return
        nativeDisarm(handle)
    }

    fun diagnostics(): Diagnostics {
        if (handle == 0L) {
            return Diagnostics(
                outputChannelCount = 2,
                routeAvailable = false,
                emitting = false,
                lastError = "LTC engine is closed.",
            )
        }
        // The channel count is clamped to 2..8, so diagnostics never reports a value outside that
        // range.
        return Diagnostics(
            outputChannelCount = nativeOutputChannelCount(handle).coerceIn(2, 8),
            routeAvailable = nativeRouteAvailable(handle),
            emitting = nativeEmitting(handle),
            lastError = nativeLastError(handle),
        )
    }

    override fun close() {
        if (handle == 0L) return
        nativeDestroy(handle)
        // Zeroing the handle makes a second close a no-op and stops later calls from reaching the
        // freed native engine.
        handle = 0L
    }

    /**
     * Rounds down to the nearest supported count: 5 gives 4, 12 gives 8, and 0 or negatives give
     * 2.
     */
    private fun normalizeOutputChannels(value: Int): Int = when {
        value >= 8 -> 8
        value >= 6 -> 6
        value >= 4 -> 4
        else -> 2
    }

    private external fun nativeCreate(): Long

    private external fun nativeConfigure(
        handle: Long,
        enabled: Boolean,
        frameRateCode: Int,
        offsetMs: Long,
        bus: Int,
        route: Int,
        level: Float,
        outputDeviceId: Int,
        requestedChannels: Int,
    ): Boolean

    private external fun nativeSyncPlayback(
        handle: Long,
        playing: Boolean,
        positionMs: Long,
        tempoRatio: Float,
        hardSync: Boolean,
    ): Boolean

    private external fun nativeDisarm(handle: Long)

    private external fun nativeOutputChannelCount(handle: Long): Int

    private external fun nativeRouteAvailable(handle: Long): Boolean

    private external fun nativeEmitting(handle: Long): Boolean

    private external fun nativeLastError(handle: Long): String

    private external fun nativeDestroy(handle: Long)

    companion object {
        // Runs when the class initializes, before any instance calls nativeCreate.
        init {
            System.loadLibrary("rallavia_timecode")
        }
    }
}

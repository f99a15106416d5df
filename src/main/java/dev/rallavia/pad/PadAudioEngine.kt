/*
 * Drives a native pad-sample engine through an opaque handle that is created when the object is
 * constructed and set to zero by close. Every public method checks that handle first. load throws
 * once the engine is closed, while the other methods return quietly or return false. Slot-based
 * calls also reject indices outside 0 until MAX_PAD_SLOTS before reaching native code. When a
 * native call reports failure, the engine's last error text is written to the debug log.
 */
package dev.rallavia.pad

import dev.rallavia.debug.RallaViaDebugLog
import java.io.Closeable

class PadAudioEngine : Closeable {
    /**
     * A value of zero means closed. The native library is loaded by the companion init before this
     * native call runs.
     */
    private var handle: Long = nativeCreate()

    fun load(
        slot: Int,
        pad: PadSlot,
    ): Boolean {
        // Unlike the other methods, calling this after close throws IllegalStateException instead
        // of returning false.
        check(handle != 0L)
        val item = pad.normalized()
        // An unplayable pad or an out-of-range slot, such as 32, returns false without any native
        // call and without logging.
        if (!item.isPlayable || slot !in 0 until MAX_PAD_SLOTS) return false
        val accepted = nativeLoadPad(
            handle = handle,
            slot = slot,
            path = item.filePath,
            mode = item.mode.ordinal,
            volume = item.volume,
            pan = item.pan,
            route = item.outputRoute.nativeCode,
            bus = item.outputBus.nativeCode,
            chokeGroup = item.chokeGroup,
        )
        if (!accepted) {
            // The error is read right after the rejected call, so it describes this load.
            RallaViaDebugLog.error("PADS", "LOAD slot=$slot id=${item.id} error=${nativeLastError(handle)}")
        } else {
            RallaViaDebugLog.state("PADS", "LOAD slot=$slot id=${item.id} name=${item.name}")
        }
        return accepted
    }

    fun unload(slot: Int) {
        if (handle == 0L || slot !in 0 until MAX_PAD_SLOTS) return
        nativeUnloadPad(handle, slot)
    }

    fun trigger(slot: Int): Boolean {
        if (handle == 0L || slot !in 0 until MAX_PAD_SLOTS) return false
        val accepted = nativeTriggerPad(handle, slot)
        if (!accepted) {
            RallaViaDebugLog.warning("PADS", "TRIGGER rejected slot=$slot error=${nativeLastError(handle)}")
        }
        return accepted
    }

    fun stop(slot: Int) {
        if (handle == 0L || slot !in 0 until MAX_PAD_SLOTS) return
        nativeStopPad(handle, slot)
    }

    fun stopAll() {
        if (handle == 0L) return
        nativeStopAllPads(handle)
    }

    fun setMaxPolyphony(voices: Int) {
        if (handle == 0L) return
        // For example, 0 becomes 1 and 40 becomes 32.
        nativeSetMaxPolyphony(handle, voices.coerceIn(1, MAX_PAD_VOICES))
    }

    fun setMasterVolume(volume: Float) {
        if (handle == 0L) return
        // This is the same range that PadBankSettings.normalized applies.
        nativeSetMasterVolume(handle, volume.coerceIn(0f, 1.25f))
    }

    fun setOutputDevice(
        deviceId: Int?,
        requestedChannels: Int,
    ): Boolean {
        if (handle == 0L) return false
        // Round down to a supported channel layout.
        val channels = when {
            // For example, 12 gives 8, 5 gives 4, and 1 or a negative value gives 2.
            requestedChannels >= 8 -> 8
            requestedChannels >= 6 -> 6
            requestedChannels >= 4 -> 4
            else -> 2
        }
        // A null device id is passed to native code as -1.
        val accepted = nativeSetOutputDevice(handle, deviceId ?: UNSPECIFIED_DEVICE_ID, channels)
        if (!accepted) {
            RallaViaDebugLog.warning(
                "PADS",
                "OUTPUT_DEVICE failed id=${deviceId ?: UNSPECIFIED_DEVICE_ID} channels=$channels " +
                    "error=${nativeLastError(handle)}",
            )
        }
        return accepted
    }

    fun diagnostics(): Diagnostics {
        // A closed engine reports zero pads and voices, a stereo layout, and a fixed message
        // instead of querying native code.
        if (handle == 0L) return Diagnostics(0, 0, 2, false, "Pad engine is closed")
        return Diagnostics(
            loadedPads = nativeLoadedPads(handle),
            activeVoices = nativeActiveVoices(handle),
            outputChannelCount = nativeOutputChannelCount(handle).coerceIn(2, 8),
            multichannelFallback = nativeMultichannelFallback(handle),
            lastError = nativeLastError(handle),
        )
    }

    override fun close() {
        if (handle == 0L) return
        nativeDestroy(handle)
        // Zeroing the handle makes a second close a no-op and makes later calls take their
        // closed-state paths.
        handle = 0L
    }

    data class Diagnostics(
        val loadedPads: Int,
        val activeVoices: Int,
        val outputChannelCount: Int,
        val multichannelFallback: Boolean,
        val lastError: String,
    )

    private external fun nativeCreate(): Long

    private external fun nativeDestroy(handle: Long)

    private external fun nativeLoadPad(
        handle: Long,
        slot: Int,
        path: String,
        mode: Int,
        volume: Float,
        pan: Float,
        route: Int,
        bus: Int,
        chokeGroup: Int,
    ): Boolean

    private external fun nativeUnloadPad(
        handle: Long,
        slot: Int,
    )

    private external fun nativeTriggerPad(
        handle: Long,
        slot: Int,
    ): Boolean

    private external fun nativeStopPad(
        handle: Long,
        slot: Int,
    )

    private external fun nativeStopAllPads(handle: Long)

    private external fun nativeSetMaxPolyphony(
        handle: Long,
        voices: Int,
    )

    private external fun nativeSetMasterVolume(
        handle: Long,
        volume: Float,
    )

    private external fun nativeSetOutputDevice(
        handle: Long,
        deviceId: Int,
        requestedChannels: Int,
    ): Boolean

    private external fun nativeLoadedPads(handle: Long): Int

    private external fun nativeActiveVoices(handle: Long): Int

    private external fun nativeOutputChannelCount(handle: Long): Int

    private external fun nativeMultichannelFallback(handle: Long): Boolean

    private external fun nativeLastError(handle: Long): String

    companion object {
        /**
         * Valid slot indices are 0 through 31.
         */
        const val MAX_PAD_SLOTS = 32
        const val MAX_PAD_VOICES = 32
        private const val UNSPECIFIED_DEVICE_ID = -1

        init {
            System.loadLibrary("rallavia_pad")
        }
    }
}

/*
 * Publishes the host's audio outputs as a StateFlow list. It rebuilds the whole list whenever
 * AudioManager reports an output added or removed, so unplugged devices drop out. Each entry
 * condenses a device's channel counts and sample rates, read from audio profiles where the
 * platform has them, into the even channel layout the engine can open. close unregisters the
 * callback.
 */
package dev.rallavia.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The host's audio outputs, kept current through AudioManager's device callback. */
class AudioDeviceManager(context: Context) : Closeable {
    /**
     * A snapshot of one output taken during refresh. A later refresh builds new objects rather
     * than changing these.
     */
    data class OutputDevice(
        val id: Int,
        val productName: String,
        val type: Int,
        val isUsb: Boolean,
        val isBluetooth: Boolean,
        val maxChannelCount: Int,
        val sampleRates: List<Int>,
    ) {
        /** The widest layout the engine opens (2, 4, 6 or 8 channels) that the device carries. */
        val preferredRallaViaChannels: Int get() = (maxChannelCount.coerceIn(2, 8) / 2) * 2
        /**
         * True only for 4, 6 or 8. A maxChannelCount of 5 stays 5, halves to 2 and doubles back to
         * 4, so it counts. A count of 1 is raised to 2 and does not.
         */
        val supportsMultichannel: Boolean get() = preferredRallaViaChannels > 2
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val _outputs = MutableStateFlow<List<OutputDevice>>(emptyList())
    val outputs: StateFlow<List<OutputDevice>> = _outputs.asStateFlow()

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    /**
     * The first read comes before the callback is registered, so outputs is filled from
     * construction. Later refreshes from the callback run on the main thread.
     */
    init {
        refresh()
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }

    override fun close() = audioManager.unregisterAudioDeviceCallback(callback)

    fun refresh() {
        _outputs.value = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { device ->
            // From Android 12 the profiles list each encoding's channel layouts and rates.
            val profiles = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) device.audioProfiles else null
            // Both positional and index masks count by their set bits, so a mask with six bits set
            // stands for six channels.
            val channelCounts = profiles?.flatMap { profile -> (profile.channelMasks + profile.channelIndexMasks).map(Integer::bitCount) }
                ?: device.channelCounts.toList()
            OutputDevice(
                id = device.id,
                productName = device.productName?.toString().orEmpty().ifBlank { typeName(device.type) },
                type = device.type,
                isUsb = device.type in USB_TYPES,
                isBluetooth = device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                // An empty list means the device takes any count; stereo is the safe assumption.
                maxChannelCount = channelCounts.maxOrNull() ?: 2,
                sampleRates = (profiles?.flatMap { it.sampleRates.toList() } ?: device.sampleRates.toList()).distinct().sorted(),
            )
        }
    }

    private fun typeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Altavoz"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Auriculares"
        in USB_TYPES -> "USB"
        else -> "Salida $type"
    }

    private companion object {
        val USB_TYPES = setOf(AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY)
    }
}

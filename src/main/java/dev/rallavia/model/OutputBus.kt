package dev.rallavia.model

/**
 * A stereo pair of physical outputs; nativeCode is what the engines and the stored rows use.
 */
enum class OutputBus(val nativeCode: Int) {
    OUT_1_2(0),
    OUT_3_4(1),
    OUT_5_6(2),
    OUT_7_8(3);

    companion object {
        fun fromStorage(code: Int): OutputBus = entries.firstOrNull { it.nativeCode == code } ?: OUT_1_2

        // A bus exists only when the device opens both of its channels.
        fun availableForChannels(channels: Int): List<OutputBus> =
            entries.filter { it == OUT_1_2 || (it.nativeCode + 1) * 2 <= channels }
    }
}

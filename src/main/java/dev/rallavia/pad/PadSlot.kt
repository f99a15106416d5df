/*
 * Holds one pad's source file, key, trigger mode and mix settings as an immutable value.
 * `normalized` returns a copy with its values clamped to valid ranges.
 */
package dev.rallavia.pad

import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import java.util.UUID

data class PadSlot(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val filePath: String,
    val sourceKey: PadKey = PadKey.C,
    val mode: PadTriggerMode = PadTriggerMode.ONE_SHOT,
    val volume: Float = 1f,
    val pan: Float = 0f,
    val outputRoute: StereoRoute = StereoRoute.BOTH,
    val outputBus: OutputBus = OutputBus.OUT_1_2,
    val chokeGroup: Int = 0,
    val enabled: Boolean = true,
) {
    /**
     * Example: a volume of 2.0 becomes 1.5, a pan of -3 becomes -1, and a blank name becomes
     * "Pad".
     */
    fun normalized(): PadSlot = copy(
        name = name.trim().ifBlank { "Pad" },
        filePath = filePath.trim(),
        volume = volume.coerceIn(0f, 1.5f),
        pan = pan.coerceIn(-1f, 1f),
        chokeGroup = chokeGroup.coerceIn(0, 16),
    )

    /**
     * Checks only the flag and that a path is set, not whether the file exists.
     */
    val isPlayable: Boolean
        get() = enabled && filePath.isNotBlank()
}

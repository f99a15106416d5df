/*
 * Stores bank-wide voice and volume settings; normalized clamps both into the engine's accepted
 * ranges.
 */
package dev.rallavia.pad

data class PadBankSettings(
    val maxPolyphony: Int = 12,
    val masterVolume: Float = 1f,
) {
    fun normalized(): PadBankSettings {
        return copy(
            maxPolyphony = maxPolyphony.coerceIn(1, PadAudioEngine.MAX_PAD_VOICES),
            masterVolume = masterVolume.coerceIn(0f, 1.25f),
        )
    }
}

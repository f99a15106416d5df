/*
 * Immutable record of a host's playback and mixer state at one moment, tagged with a sequence
 * number. Its defaults describe a stopped session with no song, setlist or section.
 */
package dev.rallavia.remote

data class RemoteHostSnapshot(
    val sequence: Long,
    val songId: String? = null,
    val songTitle: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playing: Boolean = false,
    val engineState: String = "STOPPED",
    val sectionId: String? = null,
    val sectionName: String? = null,
    val setlistId: String? = null,
    val setlistName: String? = null,
    val masterVolume: Float = 1f,
    val clickEnabled: Boolean = false,
    val guideEnabled: Boolean = false,
    val padActiveVoices: Int = 0,
    val remoteControlEnabled: Boolean = false
) {
    /**
     * Clamps the sequence, times and voice count to zero or above, and volume to 0..1.25; strings
     * and flags are copied unchanged. For example, masterVolume 1.5 becomes 1.25 and positionMs
     * -20 becomes 0.
     */
    fun normalized(): RemoteHostSnapshot = copy(
        sequence = sequence.coerceAtLeast(0L),
        positionMs = positionMs.coerceAtLeast(0L),
        durationMs = durationMs.coerceAtLeast(0L),
        masterVolume = masterVolume.coerceIn(0f, 1.25f),
        padActiveVoices = padActiveVoices.coerceAtLeast(0)
    )
}

/*
 * Describes one song's mixer as a track list plus master volume and output channel count.
 * normalized returns a bounded copy whose track ids are non-blank, unique and at most MAX_TRACKS
 * in number.
 */
package dev.rallavia.remote

data class RemoteMixerCatalog(
    val songId: String? = null,
    val masterVolume: Float = 1f,
    val outputChannelCount: Int = 2,
    val tracks: List<RemoteMixerTrack> = emptyList()
) {
    fun normalized(): RemoteMixerCatalog {
        // Trimmed and cut to 128 characters; a blank id becomes null.
        val cleanSongId = songId?.trim()?.take(128)?.takeIf { it.isNotBlank() }
        // Each track is cleaned before filtering, so an id made only of spaces is dropped. A
        // duplicate id keeps its first occurrence, and the cap of 96 counts only the tracks that
        // survive.
        val cleanTracks = tracks.asSequence()
            .map { track ->
                track.copy(
                    id = track.id.trim().take(128),
                    name = track.name.trim().ifBlank { "Track" }.take(64),
                    type = track.type.trim().ifBlank { "OTHER" }.take(24),
                    volume = track.volume.coerceIn(0f, 1.25f),
                    pan = track.pan.coerceIn(-1f, 1f),
                    outputRoute = track.outputRoute.takeIf { it in ROUTES } ?: "BOTH",
                    outputBus = track.outputBus.coerceIn(0, 3)
                )
            }
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .take(MAX_TRACKS)
            .toList()
        return copy(
            songId = cleanSongId,
            masterVolume = masterVolume.coerceIn(0f, 1.25f),
            outputChannelCount = outputChannelCount.coerceIn(2, 8),
            tracks = cleanTracks
        )
    }

    companion object {
        const val MAX_TRACKS = 96
        private val ROUTES = setOf("BOTH", "LEFT", "RIGHT")
    }
}

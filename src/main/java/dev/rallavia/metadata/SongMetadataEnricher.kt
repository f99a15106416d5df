/*
 * Proposes a song's title, artist, tempo, key and artwork from two sources: a catalogue lookup,
 * run only when the network is up, and offline analysis of the audio stems. enrich runs on the IO
 * dispatcher. Values supplied in the request win over the catalogue match, and analysis fills
 * tempo or key only where the request's flags allow it. Artwork is downloaded into the song's
 * folder when enabled. A failed lookup, analysis or download leaves that value null; lookup and
 * artwork failures also log a debug warning.
 */
package dev.rallavia.metadata

import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.importer.AudioAnalysis
import dev.rallavia.model.TrackEntity
import dev.rallavia.model.TrackType
import dev.rallavia.settings.AppSettingsRepository
import java.io.File
import java.text.Normalizer
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Fills what an import could not tell: an online match (artist, artwork), and tempo and key from
 * the stems themselves. It only proposes values; MetadataAwareSongImporter decides what is kept.
 */
class SongMetadataEnricher(private val settings: AppSettingsRepository) {

    /**
     * enrich analyses tempo only when missingBpm is set and hasTrustedBpm is not, and analyses key
     * only when hasTrustedKey is not set. missingDuration stops durationMs from being sent to the
     * catalogue.
     */
    data class Request(
        val songId: String,
        val currentTitle: String,
        val currentArtist: String,
        val durationMs: Long,
        val providedBpm: Double?,
        val providedKey: String?,
        val tracks: List<TrackEntity>,
        val songDir: File,
        val missingBpm: Boolean,
        val missingDuration: Boolean,
        val hasTrustedBpm: Boolean,
        val hasTrustedKey: Boolean,
        val networkAvailable: Boolean,
        val offlineAnalysisEnabled: Boolean,
        val artworkEnabled: Boolean
    )

    /**
     * title and artist can still be blank when neither the request nor the match had one.
     * artworkPath is an absolute file path, set only when a cover was saved.
     */
    data class Result(
        val title: String,
        val artist: String,
        val bpm: Double?,
        val musicalKey: String?,
        val artworkPath: String?
    )

    suspend fun enrich(request: Request): Result = withContext(Dispatchers.IO) {
        val match = if (request.networkAvailable) lookup(request) else null
        /**
         * Precedence is the request's value, then the catalogue's. A blank provided key counts as
         * absent, while a provided BPM is taken as it is.
         */
        var bpm = request.providedBpm ?: match?.bpm
        var key = request.providedKey?.takeIf { it.isNotBlank() } ?: match?.musicalKey
        if (request.offlineAnalysisEnabled) {
            // An exception thrown during analysis leaves the value null instead of failing the
            // whole enrichment.
            if (bpm == null && request.missingBpm && !request.hasTrustedBpm) bpm = runCatching { analyzeBpm(request.tracks) }.getOrNull()
            if (key == null && !request.hasTrustedKey) key = runCatching { analyzeKey(request.tracks) }.getOrNull()
        }
        /**
         * Artwork needs both a URL from the match and the artwork setting. A failed download is
         * logged and leaves the path null.
         */
        val artwork = match?.artworkUrl?.takeIf { request.artworkEnabled }?.let { url ->
            runCatching { downloadArtwork(url, request.songDir) }
                .onFailure { RallaViaDebugLog.warning("METADATA", "ARTWORK_FAILED song=${request.songId} error=${it.javaClass.simpleName}") }
                .getOrNull()
        }
        Result(
            title = request.currentTitle.ifBlank { match?.title.orEmpty() },
            // A name the user (or the file names) gave is never replaced by a catalogue's spelling.
            artist = request.currentArtist.ifBlank { match?.artist.orEmpty() },
            bpm = bpm,
            musicalKey = key,
            artworkPath = artwork
        )
    }

    /**
     * Returns the best catalogue candidate or null. A title that normalizes to nothing skips the
     * network call entirely.
     */
    private suspend fun lookup(request: Request): MetadataCandidate? {
        val title = normalized(request.currentTitle)
        if (title.isEmpty()) return null
        // One setting moves both services, so a run can point them at a local stand-in.
        val baseUrl = settings.settings.first().metadataServiceBaseUrl
        // ITunesMetadataProvider is listed first and MusicBrainzMetadataProvider second. Without a
        // configured base URL, each provider keeps its own default.
        val provider = PriorityMetadataProvider(
            listOf(
                ITunesMetadataProvider(baseUrl ?: ITunesMetadataProvider.DEFAULT_BASE_URL),
                MusicBrainzMetadataProvider(baseUrl ?: MusicBrainzMetadataProvider.DEFAULT_BASE_URL)
            )
        )
        // The duration is sent only when the import read one. A missing or 0 duration becomes
        // null, which also turns off the ranking by length below.
        val durationMs = request.durationMs.takeIf { !request.missingDuration && it > 0 }
        val candidates = runCatching { provider.search(MetadataQuery(request.currentTitle, request.currentArtist, durationMs)) }
            .getOrElse {
                RallaViaDebugLog.warning("METADATA", "LOOKUP_FAILED song=${request.songId} error=${it.javaClass.simpleName}")
                return null
            }
        // Titles and artists are compared in normalized form, in both directions: a request for
        // "Hello" accepts a catalogue "Hello (Live)", because "hello live" contains "hello". Among
        // the survivors the smallest length difference wins, so 240000 ms against hits of 238000
        // and 251000 picks the first. Candidates without a length rank last through
        // Long.MAX_VALUE, and on a tie the earliest candidate wins.
        val artist = normalized(request.currentArtist)
        // A catalogue hit must carry the same title (and artist, when known); the length only ranks them.
        return candidates
            .filter { candidate ->
                normalized(candidate.title).let { it.isNotEmpty() && (it == title || it.contains(title) || title.contains(it)) } &&
                    (artist.isEmpty() || normalized(candidate.artist).let { it.contains(artist) || artist.contains(it) })
            }
            .minByOrNull { candidate ->
                if (durationMs != null && candidate.durationMs != null) abs(candidate.durationMs - durationMs) else Long.MAX_VALUE
            }
    }

    /** The click gives the tempo exactly; without one, the hits of a drum stem give a likely one. */
    private fun analyzeBpm(tracks: List<TrackEntity>): Double? {
        // A click track is preferred. Otherwise the first drums track is used, and percussion only
        // when there is no drums track; with none of these there is no tempo.
        val byType = tracks.groupBy { TrackType.fromStorage(it.type) }
        val click = byType[TrackType.CLICK]?.firstOrNull()
        val track = click ?: (byType[TrackType.DRUMS] ?: byType[TrackType.PERCUSSION])?.firstOrNull() ?: return null
        val mono = AudioAnalysis.readMono(File(track.filePath), ANALYSIS_MS)
        // For a drum or percussion stem the tempo search is limited to 70–180 BPM; a click track
        // is given no range.
        return AudioAnalysis.beatGrid(AudioAnalysis.onsetsMs(mono), if (click == null) 70.0..180.0 else null)?.bpm
    }

    private fun analyzeKey(tracks: List<TrackEntity>): String? {
        // Twelve bins, one per pitch class, summed over every stem whose type is not in UNPITCHED.
        val chroma = DoubleArray(12)
        tracks.filter { TrackType.fromStorage(it.type) !in UNPITCHED }.forEach { track ->
            AudioAnalysis.addChroma(AudioAnalysis.readMono(File(track.filePath), ANALYSIS_MS), chroma)
        }
        return AudioAnalysis.keyOf(chroma)
    }

    private fun downloadArtwork(url: String, songDir: File): String {
        val bytes = MetadataHttp.get(url)
        // PNG is recognised by the first two bytes of its signature; anything else is saved with a
        // .jpg extension.
        val isPng = bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        // Under files/ so a stage pack export carries the cover with the song.
        val file = File(songDir, "files/artwork.${if (isPng) "png" else "jpg"}")
        // Creates files/ if it is missing; an existing file with the same name is overwritten.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file.absolutePath
    }

    /**
     * Lowercases the text, splits accents off with NFD and drops the marks, then turns every run
     * of other characters into one space. For example, "Café Del-Mar!" becomes "cafe del mar".
     */
    private fun normalized(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z0-9]+"), " ").trim()

    private companion object {
        // 180 000 ms, passed to every audio read for both tempo and key.
        const val ANALYSIS_MS = 180_000L
        val UNPITCHED = setOf(TrackType.CLICK, TrackType.GUIDE, TrackType.DRUMS, TrackType.PERCUSSION)
    }
}

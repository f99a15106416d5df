/*
 * Searches the MusicBrainz recording catalogue by title, narrowed to an artist when one is given,
 * and turns up to ten JSON hits into candidates. search builds a Lucene query with each term
 * quoted and fetches it through MetadataHttp.get on the IO dispatcher. Each recording that has a
 * title then becomes a MetadataCandidate with its joined artist credit and its length.
 */
package dev.rallavia.metadata

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** MusicBrainz WS/2 recording search (Lucene query on recording and artist). */
class MusicBrainzMetadataProvider(private val baseUrl: String = DEFAULT_BASE_URL) : MetadataProvider {
    override suspend fun search(query: MetadataQuery): List<MetadataCandidate> = withContext(Dispatchers.IO) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash that each quote has just gained.
        fun quoted(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        val lucene = "recording:${quoted(query.title)}" +
            if (query.artist.isNotBlank()) " AND artist:${quoted(query.artist)}" else ""
        val url = "${baseUrl.trimEnd('/')}/ws/2/recording?query=${URLEncoder.encode(lucene, "UTF-8")}&fmt=json&limit=10"
        val recordings = JSONObject(String(MetadataHttp.get(url), Charsets.UTF_8)).optJSONArray("recordings")
            ?: return@withContext emptyList()
        (0 until recordings.length()).map { recordings.getJSONObject(it) }
            .filter { it.optString("title").isNotBlank() }
            .map { recording ->
                val credits = recording.optJSONArray("artist-credit")
                // Joins each credit's name with its joinphrase, so "A" + " & " followed by "B" +
                // "" gives "A & B". With no artist-credit array the range is empty and the artist
                // comes out blank.
                val artist = (0 until (credits?.length() ?: 0)).joinToString("") {
                    credits!!.getJSONObject(it).let { credit -> credit.optString("name") + credit.optString("joinphrase") }
                }
                // A missing, zero or negative length becomes null rather than 0.
                MetadataCandidate(
                    title = recording.getString("title"),
                    artist = artist.trim(),
                    durationMs = recording.optLong("length").takeIf { it > 0 }
                )
            }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://musicbrainz.org"
    }
}

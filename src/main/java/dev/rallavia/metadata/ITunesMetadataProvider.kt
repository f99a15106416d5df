/*
 * Searches the iTunes Search API for songs matching the query's artist and title, and turns up to
 * ten results into metadata candidates. The request runs on the IO dispatcher through
 * MetadataHttp.get. Results without a track name are dropped.
 */
package dev.rallavia.metadata

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The iTunes Search API: song entities matching "artist title". */
class ITunesMetadataProvider(private val baseUrl: String = DEFAULT_BASE_URL) : MetadataProvider {
    override suspend fun search(query: MetadataQuery): List<MetadataCandidate> = withContext(Dispatchers.IO) {
        // With a blank artist the joined term would start with a space, and trim removes it before
        // encoding.
        val term = URLEncoder.encode("${query.artist} ${query.title}".trim(), "UTF-8")
        val body = MetadataHttp.get("${baseUrl.trimEnd('/')}/search?term=$term&media=music&entity=song&limit=10")
        // A response without a results array yields an empty list instead of an error.
        val results = JSONObject(String(body, Charsets.UTF_8)).optJSONArray("results") ?: return@withContext emptyList()
        (0 until results.length()).map { results.getJSONObject(it) }
            .filter { it.optString("trackName").isNotBlank() }
            .map {
                // optLong returns 0 when trackTimeMillis is absent, so a missing or zero length
                // becomes null instead of a 0 ms duration.
                MetadataCandidate(
                    title = it.getString("trackName"),
                    artist = it.optString("artistName"),
                    durationMs = it.optLong("trackTimeMillis").takeIf { ms -> ms > 0 },
                    // 100 px is the size the API names; its image server renders any size asked for.
                    artworkUrl = it.optString("artworkUrl100").ifBlank { null }?.replace("100x100bb", "600x600bb")
                )
            }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://itunes.apple.com"
    }
}

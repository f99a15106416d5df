/*
 * Defines the search contract shared by metadata catalogues and the query and candidate shapes
 * that pass through it. It also holds a blocking HTTP GET helper that the providers call.
 */
package dev.rallavia.metadata

import dev.rallavia.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** One online catalogue that can name a song from its title, artist and length. */
interface MetadataProvider {
    suspend fun search(query: MetadataQuery): List<MetadataCandidate>
}

data class MetadataQuery(
    val title: String,
    val artist: String,
    val durationMs: Long?
)

data class MetadataCandidate(
    val title: String,
    val artist: String,
    val durationMs: Long?,
    val bpm: Double? = null,
    val musicalKey: String? = null,
    val artworkUrl: String? = null
)

internal object MetadataHttp {
    // MusicBrainz turns away clients that do not name themselves.
    val USER_AGENT = "RallaVia/${BuildConfig.VERSION_NAME}"

    /**
     * This call blocks the calling thread, so it belongs off the main thread; the iTunes provider
     * calls it from Dispatchers.IO.
     */
    fun get(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            val code = connection.responseCode
            // Any status outside 2xx throws an IOException naming the host, so callers never parse
            // an error body.
            if (code !in 200..299) throw IOException("HTTP $code from ${connection.url.host}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // disconnect is in finally, so the connection is released both after a status throw
            // and after a successful read.
            connection.disconnect()
        }
    }
}

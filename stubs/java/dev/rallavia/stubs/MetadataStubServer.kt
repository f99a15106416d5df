// Stand-in for the two web services the metadata lookup calls, which this machine cannot reach:
// the iTunes Search API (GET /search?term=...) and MusicBrainz WS/2 recording search
// (GET /ws/2/recording?query=...&fmt=json), plus the artwork images the iTunes answers point to
// (GET /artwork/<file>). It answers from its own catalogue file (stubs/metadata/catalogue.tsv), on
// 127.0.0.1 only. Point the app at it with the setting metadataServiceBaseUrl = baseUrl.
// Run alone: java -cp <classes>:<kotlin-stdlib> dev.rallavia.stubs.MetadataStubServer [port] [catalogue]
// or in-process (tests, the start): MetadataStubServer.start(catalogueFile).
package dev.rallavia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.UUID

class MetadataStubServer private constructor(
    private val server: HttpServer,
    private val songs: List<Song>,
    private val artworkDir: File
) : AutoCloseable {
    /** One catalogue line: title, artist, album, genre, length in ms, artwork file (tab-separated). */
    private data class Song(val title: String, val artist: String, val album: String, val genre: String, val durationMs: Long, val artwork: String) {
        val id: String = UUID.nameUUIDFromBytes("$artist/$title".toByteArray()).toString()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun iTunesSearch(exchange: HttpExchange) {
        val params = params(exchange)
        val terms = words(params["term"].orEmpty())
        val found = songs.filter { song -> terms.isNotEmpty() && words("${song.artist} ${song.title} ${song.album}").containsAll(terms) }
            .take(params["limit"]?.toIntOrNull() ?: 50)
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server.address.port}"
        val results = found.map { song ->
            mapOf(
                "wrapperType" to "track", "kind" to "song",
                "artistName" to song.artist, "trackName" to song.title, "collectionName" to song.album,
                "trackTimeMillis" to song.durationMs, "primaryGenreName" to song.genre,
                "artworkUrl100" to song.artwork.ifBlank { null }?.let { "http://$host/artwork/$it" }
            )
        }
        respond(exchange, 200, json(mapOf("resultCount" to results.size, "results" to results)).toByteArray(), "application/json")
    }

    private fun musicBrainzRecordings(exchange: HttpExchange) {
        val params = params(exchange)
        val query = params["query"].orEmpty()
        // Lucene fields the provider sends: recording:"..." AND artist:"..."; bare words search everything.
        val fields = Regex("(\\w+):\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(query).associate { it.groupValues[1] to it.groupValues[2] }
        val free = words(Regex("(\\w+):\"((?:[^\"\\\\]|\\\\.)*)\"").replace(query, " ")) - setOf("and", "or")
        val found = songs.filter { song ->
            (fields.isNotEmpty() || free.isNotEmpty()) &&
                words(song.title).containsAll(words(fields["recording"].orEmpty())) &&
                words(song.artist).containsAll(words(fields["artist"].orEmpty())) &&
                words("${song.artist} ${song.title} ${song.album}").containsAll(free)
        }.take(params["limit"]?.toIntOrNull() ?: 25)
        val recordings = found.map { song ->
            mapOf(
                "id" to song.id, "score" to 100, "title" to song.title, "length" to song.durationMs,
                "artist-credit" to listOf(mapOf("name" to song.artist, "joinphrase" to "", "artist" to mapOf("name" to song.artist))),
                "releases" to listOf(mapOf("title" to song.album))
            )
        }
        val body = mapOf("count" to recordings.size, "offset" to 0, "recordings" to recordings)
        respond(exchange, 200, json(body).toByteArray(), "application/json")
    }

    private fun artwork(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/artwork/")
        val file = File(artworkDir, name)
        if (name.contains('/') || name.contains("..") || !file.isFile) return respond(exchange, 404, "not found".toByteArray(), "text/plain")
        respond(exchange, 200, file.readBytes(), if (name.endsWith(".png")) "image/png" else "image/jpeg")
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun params(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun words(text: String): Set<String> =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()

    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"" + value.flatMap {
            when {
                it == '"' || it == '\\' -> listOf('\\', it)
                it < ' ' -> "\\u%04x".format(it.code).toList()
                else -> listOf(it)
            }
        }.joinToString("") + "\""
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { json(it) }
        else -> json(value.toString())
    }

    companion object {
        fun start(catalogue: File, port: Int = 0): MetadataStubServer {
            val songs = catalogue.readLines().drop(1).filter { it.isNotBlank() }.map { line ->
                val f = line.split('\t')
                Song(f[0], f[1], f.getOrElse(2) { "" }, f.getOrElse(3) { "" }, f.getOrElse(4) { "0" }.toLong(), f.getOrElse(5) { "" })
            }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val stub = MetadataStubServer(server, songs, File(catalogue.parentFile, "artwork"))
            fun route(path: String, handler: (HttpExchange) -> Unit) =
                server.createContext(path) { exchange -> try { handler(exchange) } finally { exchange.close() } }
            route("/search", stub::iTunesSearch)
            route("/ws/2/recording", stub::musicBrainzRecordings)
            route("/artwork/", stub::artwork)
            server.start()
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(File(args.getOrElse(1) { "stubs/metadata/catalogue.tsv" }), args.getOrNull(0)?.toInt() ?: 8089)
            println("Metadata stand-in listening on ${stub.baseUrl}")
        }
    }
}

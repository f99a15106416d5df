/*
 * Converts a mixer catalog to and from one JSON text message tagged mixer_catalog with the
 * protocol version. Encoding normalizes the catalog, then drops tracks until the UTF-8 size fits
 * RemoteProtocol.MAX_MESSAGE_BYTES. Decoding checks size, type and version, reads fields with
 * defaults, and normalizes the result, so both directions share the same bounds.
 */
package dev.rallavia.remote

import org.json.JSONArray
import org.json.JSONObject

object RemoteMixerCatalogCodec {
    fun encode(value: RemoteMixerCatalog): String {
        // Normalizing first means the loop measures the exact text that will be sent.
        var catalog = value.normalized()
        // Drop trailing tracks until the encoded message fits the size limit.
        while (true) {
            val line = toJson(catalog).toString()
            // Size is counted in UTF-8 bytes, not characters, so non-ASCII names take more of the
            // limit.
            if (line.toByteArray(Charsets.UTF_8).size <= RemoteProtocol.MAX_MESSAGE_BYTES) return line
            // This throws IllegalStateException only when every track is gone and the remaining
            // fields alone still exceed the limit.
            check(catalog.tracks.isNotEmpty()) {
                "Remote Mixer catalog cannot fit inside the message limit."
            }
            catalog = catalog.copy(tracks = catalog.tracks.dropLast(1))
        }
    }

    fun decode(line: String): RemoteMixerCatalog {
        // Oversized input is rejected before parsing. Check failures throw
        // IllegalArgumentException, while malformed JSON throws from the JSONObject constructor.
        require(line.toByteArray(Charsets.UTF_8).size <= RemoteProtocol.MAX_MESSAGE_BYTES) {
            "Remote Mixer catalog exceeds the message limit."
        }
        val json = JSONObject(line)
        require(json.optString("type") == "mixer_catalog") { "Expected Mixer catalog." }
        require(json.optInt("protocol", -1) == RemoteProtocol.VERSION) {
            "Remote protocol version is not compatible."
        }
        // A missing or non-array tracks value decodes as an empty list.
        val rows = json.optJSONArray("tracks") ?: JSONArray()
        return RemoteMixerCatalog(
            songId = json.optNullableString("songId"),
            masterVolume = json.optDouble("masterVolume", 1.0).toFloat(),
            outputChannelCount = json.optInt("outputChannelCount", 2),
            tracks = buildList {
                // Only the first 96 entries are read, and non-object entries are skipped. A
                // missing id becomes an empty string, which normalized then filters out.
                repeat(rows.length().coerceAtMost(RemoteMixerCatalog.MAX_TRACKS)) { index ->
                    val row = rows.optJSONObject(index) ?: return@repeat
                    add(
                        RemoteMixerTrack(
                            id = row.optString("id"),
                            name = row.optString("name"),
                            type = row.optString("trackType", "OTHER"),
                            volume = row.optDouble("volume", 1.0).toFloat(),
                            pan = row.optDouble("pan", 0.0).toFloat(),
                            muted = row.optBoolean("muted", false),
                            solo = row.optBoolean("solo", false),
                            outputRoute = row.optString("outputRoute", "BOTH"),
                            outputBus = row.optInt("outputBus", 0)
                        )
                    )
                }
            }
        ).normalized()
    }

    private fun toJson(value: RemoteMixerCatalog): JSONObject = JSONObject()
        .put("type", "mixer_catalog")
        .put("protocol", RemoteProtocol.VERSION)
        .putNullable("songId", value.songId)
        .put("masterVolume", value.masterVolume.toDouble())
        .put("outputChannelCount", value.outputChannelCount)
        .put("tracks", JSONArray().apply {
            value.tracks.forEach { track ->
                put(
                    JSONObject()
                        .put("id", track.id)
                        .put("name", track.name)
                        .put("trackType", track.type)
                        .put("volume", track.volume.toDouble())
                        .put("pan", track.pan.toDouble())
                        .put("muted", track.muted)
                        .put("solo", track.solo)
                        .put("outputRoute", track.outputRoute)
                        .put("outputBus", track.outputBus)
                )
            }
        })

    /**
     * Writes JSON null for a null songId, so the key is always present.
     */
    private fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * Returns null for an absent key, JSON null or blank text; any other value is returned
     * trimmed.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotBlank() } else null
}

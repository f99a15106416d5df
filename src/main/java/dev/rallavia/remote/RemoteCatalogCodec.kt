/*
 * Converts a RemoteCatalog to and from a JSON catalog message bounded by
 * RemoteProtocol.MAX_MESSAGE_BYTES. encode normalizes first, builds JSON through toJson, and drops
 * trailing sections or pads until the UTF-8 size fits. decode checks the size, the message type
 * and the protocol version before reading at most MAX_SECTIONS and MAX_PADS entries. It then
 * normalizes the result, so both directions apply the same limits.
 */
package dev.rallavia.remote

import org.json.JSONArray
import org.json.JSONObject

object RemoteCatalogCodec {
    /**
     * Returns the compact JSON string. Throws IllegalStateException if the catalog still exceeds
     * the limit with both lists empty.
     */
    fun encode(value: RemoteCatalog): String {
        var candidate = value.normalized()
        // Trim entries one at a time until the payload fits the message limit.
        while (true) {
            val encoded = toJson(candidate).toString()
            // Size is measured in UTF-8 bytes rather than characters, so multi-byte names count
            // more heavily toward the limit.
            val bytes = encoded.toByteArray(Charsets.UTF_8)
            if (bytes.size <= RemoteProtocol.MAX_MESSAGE_BYTES) return encoded
            when {
                // Sections are dropped while there are at least as many of them as pads. For
                // example, 10 sections and 8 pads become 7 and 8, then a pad and a section are
                // removed in turn.
                candidate.sections.isNotEmpty() &&
                    candidate.pads.isNotEmpty() &&
                    candidate.sections.size >= candidate.pads.size -> {
                    candidate = candidate.copy(sections = candidate.sections.dropLast(1))
                }
                // Reached when there are no sections or fewer sections than pads.
                candidate.pads.isNotEmpty() -> {
                    candidate = candidate.copy(pads = candidate.pads.dropLast(1))
                }
                // Pads are empty here, so only sections remain to drop.
                candidate.sections.isNotEmpty() -> {
                    candidate = candidate.copy(sections = candidate.sections.dropLast(1))
                }
                else -> throw IllegalStateException("Remote catalog cannot fit inside the message limit.")
            }
        }
    }

    fun decode(line: String): RemoteCatalog {
        // Rejects oversize input before parsing; JSONObject throws JSONException on malformed
        // text.
        require(line.toByteArray(Charsets.UTF_8).size <= RemoteProtocol.MAX_MESSAGE_BYTES) { "Remote catalog exceeds the message limit." }
        val json = JSONObject(line)
        require(json.optString("type") == "catalog") { "Expected catalog message." }
        // A missing protocol field reads as -1.
        require(json.optInt("protocol", -1) == RemoteProtocol.VERSION) { "Remote protocol version is not compatible." }
        // Absent arrays decode as empty lists rather than failing.
        val sectionArray = json.optJSONArray("sections") ?: JSONArray()
        val padArray = json.optJSONArray("pads") ?: JSONArray()
        return RemoteCatalog(
            songId = json.optNullableString("songId"),
            sections = buildList {
                // Only the first MAX_SECTIONS slots are read and non-object entries are skipped,
                // so fewer may be kept, and normalized() may drop more.
                for (index in 0 until sectionArray.length().coerceAtMost(RemoteCatalog.MAX_SECTIONS)) {
                    val section = sectionArray.optJSONObject(index) ?: continue
                    add(
                        RemoteSectionSummary(
                            id = section.optString("id"),
                            name = section.optString("name"),
                            startMs = section.optLong("startMs", 0L),
                            endMs = section.optLong("endMs", 0L)
                        )
                    )
                }
            },
            pads = buildList {
                // Pads are read the same capped way; prepared defaults to false when absent.
                for (index in 0 until padArray.length().coerceAtMost(RemoteCatalog.MAX_PADS)) {
                    val pad = padArray.optJSONObject(index) ?: continue
                    add(
                        RemotePadSummary(
                            id = pad.optString("id"),
                            name = pad.optString("name"),
                            selectedKey = pad.optString("selectedKey"),
                            prepared = pad.optBoolean("prepared", false)
                        )
                    )
                }
            }
        ).normalized()
    }

    /**
     * Writes type, protocol, songId, sections and pads. A null songId is written as JSON null, so
     * the key is always present.
     */
    private fun toJson(catalog: RemoteCatalog): JSONObject =
        JSONObject()
            .put("type", "catalog")
            .put("protocol", RemoteProtocol.VERSION)
            .putNullable("songId", catalog.songId)
            .put(
                "sections",
                JSONArray().apply {
                    catalog.sections.forEach { section ->
                        put(
                            JSONObject()
                                .put("id", section.id)
                                .put("name", section.name)
                                .put("startMs", section.startMs)
                                .put("endMs", section.endMs)
                        )
                    }
                }
            )
            .put(
                "pads",
                JSONArray().apply {
                    catalog.pads.forEach { pad ->
                        put(
                            JSONObject()
                                .put("id", pad.id)
                                .put("name", pad.name)
                                .put("selectedKey", pad.selectedKey)
                                .put("prepared", pad.prepared)
                        )
                    }
                }
            )

    /**
     * Maps Kotlin null to JSONObject.NULL, because JSONObject.put with a null value removes the
     * key instead.
     */
    private fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * Returns null for a missing key, JSON null or blank text, and otherwise the trimmed string.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotBlank() } else null
}

/*
 * Converts mixer mutations to and from single-line JSON messages. Both directions run
 * normalized(), so values are trimmed and validated on the way out and on the way in. Both
 * directions also reject text whose UTF-8 form exceeds RemoteProtocol.MAX_MESSAGE_BYTES. Decoding
 * also requires the mixer_mutation type tag and the current protocol version.
 */
package dev.rallavia.remote

import org.json.JSONObject

object RemoteMixerCodec {
    fun encode(value: RemoteMixerMutation): String {
        val normalized = value.normalized()
        return JSONObject()
            .put("type", "mixer_mutation")
            .put("protocol", RemoteProtocol.VERSION)
            .put("requestId", normalized.requestId)
            .put("parameter", normalized.parameter.name)
            .putNullable("trackId", normalized.trackId)
            .putNullable("floatValue", normalized.floatValue?.toDouble())
            .putNullable("boolValue", normalized.boolValue)
            .putNullable("stringValue", normalized.stringValue)
            .putNullable("intValue", normalized.intValue)
            .toString()
            .also { encoded ->
                val bytes = encoded.toByteArray(Charsets.UTF_8)
                // The limit is counted in UTF-8 bytes, not characters, so a multi-byte character
                // uses more than one unit of the limit.
                require(bytes.size <= RemoteProtocol.MAX_MESSAGE_BYTES) {
                    "Remote mixer mutation exceeds the message limit."
                }
            }
    }

    fun decode(line: String): RemoteMixerMutation {
        val byteCount = line.toByteArray(Charsets.UTF_8).size
        require(byteCount <= RemoteProtocol.MAX_MESSAGE_BYTES) {
            "Remote mixer mutation exceeds the message limit."
        }
        val json = JSONObject(line)
        require(json.optString("type") == "mixer_mutation") { "Expected mixer mutation." }
        // The -1 fallback makes a missing protocol field fail this check.
        require(json.optInt("protocol", -1) == RemoteProtocol.VERSION) {
            "Remote protocol version is not compatible."
        }
        // Any failure, including the empty string returned for a missing field, is turned into the
        // same IllegalArgumentException.
        val parameter = try {
            RemoteMixerParameter.valueOf(json.optString("parameter"))
        } catch (_: Throwable) {
            throw IllegalArgumentException("Unsupported mixer parameter.")
        }
        // requestId falls back to an empty string when absent, and normalized() then rejects it as
        // blank.
        return RemoteMixerMutation(
            requestId = json.optString("requestId"),
            parameter = parameter,
            trackId = json.optNullableString("trackId"),
            floatValue = if (json.has("floatValue") && !json.isNull("floatValue")) {
                json.getDouble("floatValue").toFloat()
            } else null,
            boolValue = if (json.has("boolValue") && !json.isNull("boolValue")) {
                json.getBoolean("boolValue")
            } else null,
            stringValue = json.optNullableString("stringValue"),
            intValue = if (json.has("intValue") && !json.isNull("intValue")) {
                json.getInt("intValue")
            } else null
        ).normalized()
    }

    private fun org.json.JSONObject.putNullable(key: String, value: Any?): JSONObject {
        // Mapping null to JSONObject.NULL keeps the key in the output, because put with a null
        // value removes the key instead.
        return put(key, value ?: JSONObject.NULL)
    }

    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // Blank or whitespace-only strings decode as null.
        return optString(key).trim().takeIf { it.isNotBlank() }
    }
}

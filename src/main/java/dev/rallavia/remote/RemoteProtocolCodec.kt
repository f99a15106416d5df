/*
 * Converts remote-control protocol messages to single-line JSON text and parses them back, with
 * one encode/decode pair per message kind: hello, welcome, state snapshot and error. Every decode
 * path first runs checkedRoot, which rejects oversized input before parsing. It then checks the
 * "type" field and throws IllegalArgumentException on a mismatch or on missing required data. Text
 * fields are trimmed or capped to fixed lengths, and absent optional strings travel as JSON null
 * and come back as Kotlin null. Snapshots pass through normalized() both before encoding and after
 * decoding.
 */
package dev.rallavia.remote

import org.json.JSONObject

object RemoteProtocolCodec {

    /**
     * Reads only the "type" field so a caller can choose which decode method to call. It returns
     * an empty string when the field is absent but still throws on oversized or malformed input.
     */
    fun messageType(line: String): String =
        checkedRoot(line).optString("type")

    /**
     * A blank pairing code or session token is written as JSON null rather than an empty string,
     * so optNullableString in decodeHello reads it back as null.
     */
    fun encodeHello(value: RemoteHello): String =
        JSONObject()
            .put("type", "hello")
            .put("protocol", value.protocolVersion)
            .put("clientName", value.clientName.trim().take(80))
            .putNullable("pairingCode", value.pairingCode?.trim()?.takeIf { it.isNotBlank() })
            .putNullable("sessionToken", value.sessionToken?.trim()?.takeIf { it.isNotBlank() })
            .toString()

    fun decodeHello(line: String): RemoteHello {
        val root = checkedRoot(line)
        if (root.optString("type") != "hello") {
            throw IllegalArgumentException("Expected hello message.")
        }
        // The name is trimmed and then cut to 80 characters, so a 100-character name keeps its
        // first 80.
        val clientName = root.optString("clientName").trim().take(80)
        if (clientName.isBlank()) {
            throw IllegalArgumentException("Remote client name is required.")
        }
        // Unlike decodeWelcome and decodeSnapshot, the protocol version is not compared here, and
        // a missing "protocol" field becomes -1.
        return RemoteHello(
            protocolVersion = root.optInt("protocol", -1),
            clientName = clientName,
            pairingCode = root.optNullableString("pairingCode"),
            sessionToken = root.optNullableString("sessionToken"),
        )
    }

    fun encodeWelcome(value: RemoteWelcome): String =
        JSONObject()
            .put("type", "welcome")
            .put("protocol", value.protocolVersion)
            .put("hostName", value.hostName)
            .put("sessionToken", value.sessionToken)
            .put("readOnly", value.readOnly)
            .toString()

    fun decodeWelcome(line: String): RemoteWelcome {
        val root = checkedRoot(line)
        if (root.optString("type") != "welcome") {
            throw IllegalArgumentException("Expected welcome message.")
        }
        // A missing version defaults to -1, and any value other than RemoteProtocol.VERSION
        // rejects the whole welcome.
        val protocol = root.optInt("protocol", -1)
        if (protocol != RemoteProtocol.VERSION) {
            throw IllegalArgumentException("Remote protocol version is not compatible.")
        }
        val hostName = root.optString("hostName").trim().take(80)
        // The session token is capped at 256 characters, and a blank token or host name counts as
        // an incomplete welcome.
        val token = root.optString("sessionToken").trim().take(256)
        if (hostName.isBlank() || token.isBlank()) {
            throw IllegalArgumentException("Remote welcome message is incomplete.")
        }
        return RemoteWelcome(
            protocolVersion = protocol,
            hostName = hostName,
            sessionToken = token,
            readOnly = root.optBoolean("readOnly", true),
        )
    }

    /**
     * Fields come from the normalized() copy, not from value itself, and "protocol" is always the
     * local VERSION.
     */
    fun encodeSnapshot(value: RemoteHostSnapshot): String {
        val s = value.normalized()
        return JSONObject()
            .put("type", "state")
            .put("protocol", RemoteProtocol.VERSION)
            .put("sequence", s.sequence)
            .putNullable("songId", s.songId)
            .putNullable("songTitle", s.songTitle)
            .put("positionMs", s.positionMs)
            .put("durationMs", s.durationMs)
            .put("playing", s.playing)
            .put("engineState", s.engineState)
            .putNullable("sectionId", s.sectionId)
            .putNullable("sectionName", s.sectionName)
            .putNullable("setlistId", s.setlistId)
            .putNullable("setlistName", s.setlistName)
            .put("masterVolume", s.masterVolume)
            .put("clickEnabled", s.clickEnabled)
            .put("guideEnabled", s.guideEnabled)
            .put("padActiveVoices", s.padActiveVoices)
            .put("remoteControlEnabled", s.remoteControlEnabled)
            .toString()
    }

    fun decodeSnapshot(line: String): RemoteHostSnapshot {
        val root = checkedRoot(line)
        if (root.optString("type") != "state") {
            throw IllegalArgumentException("Expected state message.")
        }
        if (root.optInt("protocol", -1) != RemoteProtocol.VERSION) {
            throw IllegalArgumentException("Remote protocol version is not compatible.")
        }
        // Missing fields fall back to defaults (0, false, "STOPPED", volume 1.0) instead of
        // failing, engineState is cut to 48 characters untrimmed, and the result is normalized as
        // on encode.
        return RemoteHostSnapshot(
            sequence = root.optLong("sequence", 0L),
            songId = root.optNullableString("songId"),
            songTitle = root.optNullableString("songTitle"),
            positionMs = root.optLong("positionMs", 0L),
            durationMs = root.optLong("durationMs", 0L),
            playing = root.optBoolean("playing", false),
            engineState = root.optString("engineState", "STOPPED").take(48),
            sectionId = root.optNullableString("sectionId"),
            sectionName = root.optNullableString("sectionName"),
            setlistId = root.optNullableString("setlistId"),
            setlistName = root.optNullableString("setlistName"),
            masterVolume = root.optDouble("masterVolume", 1.0).toFloat(),
            clickEnabled = root.optBoolean("clickEnabled", false),
            guideEnabled = root.optBoolean("guideEnabled", false),
            padActiveVoices = root.optInt("padActiveVoices", 0),
            remoteControlEnabled = root.optBoolean("remoteControlEnabled", false),
        ).normalized()
    }

    /**
     * Code and message are capped at 64 and 240 characters, the same limits decodeError applies.
     */
    fun encodeError(code: String, message: String): String =
        JSONObject()
            .put("type", "error")
            .put("protocol", RemoteProtocol.VERSION)
            .put("code", code.take(64))
            .put("message", message.take(240))
            .toString()

    fun decodeError(line: String): RemoteError {
        val root = checkedRoot(line)
        if (root.optString("type") != "error") {
            throw IllegalArgumentException("Expected error message.")
        }
        // The fallback texts are used when the key is absent.
        return RemoteError(
            code = root.optString("code", "remote_error").take(64),
            message = root.optString("message", "Remote connection failed.").take(240),
        )
    }

    private fun checkedRoot(line: String): JSONObject {
        // Size is counted in UTF-8 bytes, not characters, so 1000 two-byte characters count as
        // 2000. The check runs before parsing, and malformed text then fails in JSONObject with
        // JSONException rather than IllegalArgumentException.
        if (line.toByteArray(Charsets.UTF_8).size > RemoteProtocol.MAX_MESSAGE_BYTES) {
            throw IllegalArgumentException("Remote message is too large.")
        }
        return JSONObject(line)
    }

    /**
     * JSONObject.NULL is needed because org.json's put with a null value removes the key, whereas
     * NULL keeps it present as an explicit null.
     */
    private fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * A missing key, JSON null and blank text all yield null, and anything else is trimmed, e.g. "
     * Verse 2 " becomes "Verse 2".
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotBlank() }
}

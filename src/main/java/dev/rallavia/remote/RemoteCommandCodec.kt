/*
 * Converts remote commands and their results to and from compact JSON text. Encoding a command
 * writes its normalized copy. Decoding checks the byte size, the message type and the protocol
 * version, builds a normalized command and then enforces the argument rules for its type. Results
 * follow the same checks, with the request ID and message capped on both sides. Absent optional
 * fields are written as explicit JSON nulls and read back as null.
 */
package dev.rallavia.remote

import org.json.JSONObject

object RemoteCommandCodec {
    fun encode(command: RemoteCommand): String {
        val normalized = command.normalized()
        // The command type is written as its enum constant name and read back with valueOf in
        // decode, so renaming a RemoteCommandType constant changes the wire format.
        return JSONObject()
            .put("type", "command")
            .put("protocol", RemoteProtocol.VERSION)
            .put("requestId", normalized.requestId)
            .put("command", normalized.type.name)
            .putNullable("targetId", normalized.targetId)
            .putNullable("stringValue", normalized.stringValue)
            .putNullable("boolValue", normalized.boolValue)
            .toString()
    }

    fun decode(line: String): RemoteCommand {
        // The limit counts UTF-8 bytes rather than characters, and it is checked before parsing,
        // so oversized input is rejected before any JSON is built; a line of 'é' characters
        // reaches the limit at half the character count.
        require(line.toByteArray(Charsets.UTF_8).size <= RemoteProtocol.MAX_MESSAGE_BYTES) {
            "Remote command is too large."
        }
        // Malformed text makes the JSONObject constructor throw JSONException, not
        // IllegalArgumentException, so callers can see either exception type.
        val json = JSONObject(line)
        require(json.optString("type") == "command") { "Expected command message." }
        // The default of -1 makes a missing or non-numeric protocol field fail this check.
        require(json.optInt("protocol", -1) == RemoteProtocol.VERSION) {
            "Remote protocol version is not compatible."
        }
        // A missing command name reads as an empty string, which valueOf rejects, so every unknown
        // or absent type ends in the same IllegalArgumentException.
        val command = RemoteCommand(
            requestId = json.optString("requestId"),
            type = runCatching { RemoteCommandType.valueOf(json.optString("command")) }
                .getOrElse { throw IllegalArgumentException("Unsupported Remote command.") },
            targetId = json.optNullableString("targetId"),
            stringValue = json.optNullableString("stringValue"),
            boolValue = if (json.has("boolValue") && !json.isNull("boolValue")) json.getBoolean("boolValue") else null
        ).normalized()
        // Validation runs on the normalized command, so its checks see the same values the caller
        // gets back.
        validateArguments(command)
        return command
    }

    fun encodeResult(result: RemoteCommandResult): String {
        // The 80- and 240-character caps match the ones decodeResult applies.
        return JSONObject()
            .put("type", "command_result")
            .put("protocol", RemoteProtocol.VERSION)
            .put("requestId", result.requestId.take(80))
            .put("accepted", result.accepted)
            .putNullable("message", result.message?.take(240))
            .toString()
    }

    fun decodeResult(line: String): RemoteCommandResult {
        require(line.toByteArray(Charsets.UTF_8).size <= RemoteProtocol.MAX_MESSAGE_BYTES) {
            "Remote result is too large."
        }
        val json = JSONObject(line)
        require(json.optString("type") == "command_result") { "Expected command result." }
        require(json.optInt("protocol", -1) == RemoteProtocol.VERSION) {
            "Remote protocol version is not compatible."
        }
        // The request ID is trimmed before it is capped and checked, so "   " becomes "" and is
        // rejected, and a missing "accepted" field reads as false.
        return RemoteCommandResult(
            requestId = json.optString("requestId").trim().take(80)
                .also { require(it.isNotBlank()) { "Remote result request ID is missing." } },
            accepted = json.optBoolean("accepted", false),
            message = json.optNullableString("message")?.take(240)
        )
    }

    private fun validateArguments(command: RemoteCommand) {
        // All nine constants are listed, so a new RemoteCommandType needs its own branch here.
        when (command.type) {
            RemoteCommandType.CLICK_SET,
            RemoteCommandType.GUIDE_SET -> require(command.boolValue != null) {
                "Remote toggle command requires a boolean value."
            }

            RemoteCommandType.SECTION_SELECT,
            RemoteCommandType.PAD_STOP -> require(command.targetId != null) {
                "Remote command target is required."
            }

            // PAD_TRIGGER uses targetId for the family ID and stringValue for the target key.
            RemoteCommandType.PAD_TRIGGER -> {
                require(command.targetId != null) { "Remote Pad command requires a family ID." }
                require(command.stringValue != null) { "Remote Pad command requires a target key." }
            }

            RemoteCommandType.PLAY_PAUSE,
            RemoteCommandType.STOP,
            RemoteCommandType.STOP_ALL,
            RemoteCommandType.PAD_STOP_ALL -> Unit
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so JSONObject.NULL is passed to keep the
     * key present as an explicit JSON null.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    // Missing, null and blank values all read as null; present values are trimmed.
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).trim().takeIf(String::isNotBlank) else null
}

/*
 * A remote request with a type, an optional target and values, and a random UUID as its default
 * request ID.
 */
package dev.rallavia.remote

import java.util.UUID

/**
 * A remote request.
 */
data class RemoteCommand(
    val requestId: String = UUID.randomUUID().toString(),
    val type: RemoteCommandType,
    val targetId: String? = null,
    val stringValue: String? = null,
    val boolValue: Boolean? = null,
) {
    /**
     * Trims each field, caps lengths at 80, 128 and 64 characters and turns a blank target or
     * value into null; a request ID that is blank after trimming throws IllegalArgumentException.
     */
    fun normalized(): RemoteCommand {
        val id = requestId.trim().take(80)
        val target = targetId?.trim()?.take(128)?.ifBlank { null }
        val value = stringValue?.trim()?.take(64)?.ifBlank { null }
        require(id.isNotBlank()) { "Remote command request ID is required." }
        return copy(requestId = id, targetId = target, stringValue = value)
    }
}

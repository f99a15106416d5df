/*
 * Greeting data: protocol version, client name and an optional pairing code or session token.
 */
package dev.rallavia.remote

data class RemoteHello(
    val protocolVersion: Int,
    val clientName: String,
    val pairingCode: String? = null,
    val sessionToken: String? = null
)

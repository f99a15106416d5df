/*
 * Holds the name, session token, protocol version and read-only flag of a remote host.
 */
package dev.rallavia.remote

data class RemoteWelcome(
    val protocolVersion: Int = RemoteProtocol.VERSION,
    val hostName: String,
    val sessionToken: String,
    val readOnly: Boolean = true,
)

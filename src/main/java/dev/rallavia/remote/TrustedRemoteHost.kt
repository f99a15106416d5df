/*
 * Holds one trusted remote host and when it was last connected.
 */
package dev.rallavia.remote

data class TrustedRemoteHost(
    val endpoint: RemoteEndpoint,
    val hostName: String,
    val sessionToken: String,
    val lastConnectedAtEpochMs: Long = System.currentTimeMillis(),
)

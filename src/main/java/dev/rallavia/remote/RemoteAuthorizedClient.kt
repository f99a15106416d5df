/*
 * Plain value record for one authorized remote client and its connection state.
 */
package dev.rallavia.remote

data class RemoteAuthorizedClient(
    val clientKey: String,
    val clientName: String,
    val address: String,
    val connected: Boolean
)

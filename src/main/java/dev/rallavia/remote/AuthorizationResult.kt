/*
 * Outcome of authorizing a client: a session token, or a denial reason.
 */
package dev.rallavia.remote

sealed interface AuthorizationResult {
    data class Authorized(val sessionToken: String, val pairedNow: Boolean) : AuthorizationResult
    data class Denied(val reason: String) : AuthorizationResult
}

/*
 * Decides whether a client's hello is authorized, keeping per-client session tokens,
 * failed-attempt counters and a six-digit pairing code in memory only. authorize first accepts a
 * matching stored token, then a token stored under another key, which it moves to this key. After
 * that it checks the failure limit and then the pairing code, and a match issues a fresh token.
 * revoke and revokeAll drop tokens and counters, and revokeAll also rotates the code. Mutating
 * methods are synchronized; getPairingCode and pairedClients read without the lock.
 */
package dev.rallavia.remote

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runtime-only pairing and authentication state.
 *
 * Decides whether a protocol hello receives an in-memory authorization token.
 */
class RemotePairingSession(
    private val secureRandom: SecureRandom = SecureRandom(),
    private val maxFailedAttemptsPerClient: Int = 8,
    private val maxAuthorizedClients: Int = 16,
) {
    /**
     * Volatile, so the unsynchronized getPairingCode sees a code rotated by revokeAll.
     */
    @Volatile private var code: String = generatePairingCode()
    private val tokens = ConcurrentHashMap<String, String>()
    private val failedAttempts = ConcurrentHashMap<String, AtomicInteger>()

    fun getPairingCode(): String = code

    @Synchronized
    fun authorize(clientKey: String, hello: RemoteHello): AuthorizationResult {
        // Trimmed and cut to 160 chars; revoke normalizes the same way, so both address the same
        // entry.
        val normalizedClient = clientKey.trim().take(160)
        if (normalizedClient.isBlank()) return AuthorizationResult.Denied("invalid_client")
        if (hello.protocolVersion != RemoteProtocol.VERSION) {
            return AuthorizationResult.Denied("protocol_mismatch")
        }

        val presentedToken = hello.sessionToken
        val knownToken = tokens[normalizedClient]
        // A valid token bypasses the failure limit and resets this client's counter.
        if (knownToken != null && presentedToken != null && constantTimeEquals(knownToken, presentedToken)) {
            failedAttempts.remove(normalizedClient)
            return AuthorizationResult.Authorized(knownToken, pairedNow = false)
        }
        // A token issued under another client key moves over to this key.
        if (knownToken == null && presentedToken != null) {
            // A linear scan over all tokens, reached only when this key has no token of its own.
            tokens.entries.firstOrNull { constantTimeEquals(it.value, presentedToken) }?.let { previous ->
                tokens.remove(previous.key, previous.value)
                tokens[normalizedClient] = previous.value
                failedAttempts.remove(previous.key)
                failedAttempts.remove(normalizedClient)
                return AuthorizationResult.Authorized(previous.value, pairedNow = false)
            }
        }

        val failures = failedAttempts.computeIfAbsent(normalizedClient) { AtomicInteger(0) }
        // Once the count reaches the limit (8 by default), even the correct code is refused until
        // a token success, revoke or revokeAll clears the counter.
        if (failures.get() >= maxFailedAttemptsPerClient) {
            return AuthorizationResult.Denied("rate_limited")
        }

        val presentedCode = hello.pairingCode
        if (presentedCode != null && constantTimeEquals(code, presentedCode)) {
            // The capacity applies only to new keys; a key that already holds a token can re-pair
            // and get a replacement token.
            if (knownToken == null &&
                tokens.size >= maxAuthorizedClients.coerceAtLeast(1)
            ) {
                return AuthorizationResult.Denied("pairing_capacity")
            }
            val token = generateToken()
            tokens[normalizedClient] = token
            failedAttempts.remove(normalizedClient)
            return AuthorizationResult.Authorized(token, pairedNow = true)
        }

        // Only a missing or wrong code counts as a failure; a capacity denial does not.
        failures.incrementAndGet()
        return AuthorizationResult.Denied("pairing_required")
    }

    @Synchronized
    fun revoke(clientKey: String) {
        val normalised = clientKey.trim().take(160)
        tokens.remove(normalised)
        failedAttempts.remove(normalised)
    }

    @Synchronized
    fun revokeAll() {
        tokens.clear()
        failedAttempts.clear()
        code = generatePairingCode()
    }

    fun pairedClients(): Int = tokens.size

    @Synchronized
    fun authorizedClientKeys(): Set<String> = tokens.keys.toSet()

    /**
     * nextInt(900_000) yields 0 to 899999, so the code always falls between 100000 and 999999.
     */
    private fun generatePairingCode(): String = (100_000 + secureRandom.nextInt(900_000)).toString()

    private fun generateToken(): String {
        // 24 random bytes encode to 32 URL-safe Base64 chars with no padding.
        val bytes = ByteArray(24).also(secureRandom::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun constantTimeEquals(expected: String, actual: String): Boolean {
        val e = expected.toByteArray(Charsets.UTF_8)
        val a = actual.toByteArray(Charsets.UTF_8)
        // MessageDigest.isEqual does not stop at the first mismatching byte; arrays of different
        // length compare unequal.
        return MessageDigest.isEqual(e, a)
    }

}

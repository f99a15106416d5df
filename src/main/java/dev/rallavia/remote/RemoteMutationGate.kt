/*
 * Gates remote mutations by request ID and mutation class. before returns the stored result for an
 * ID that was already recorded, and otherwise charges a token bucket that depends on the class.
 * record stores a result so that later repeats of its ID replay it. before never records anything,
 * so replay works only for IDs whose result was passed to record. Replay entries expire after
 * replayTtlMs and are capped at maxReplayEntries. Every public method is synchronized on the gate,
 * so the buckets and the map share one lock.
 */
package dev.rallavia.remote

/** Synchronized replay and token-bucket state for remote mutations. */
class RemoteMutationGate(
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val replayTtlMs: Long = DEFAULT_REPLAY_TTL_MS,
    private val maxReplayEntries: Int = DEFAULT_MAX_REPLAY_ENTRIES,
    discreteCapacity: Int = DEFAULT_DISCRETE_CAPACITY,
    discretePerSecond: Double = DEFAULT_DISCRETE_PER_SECOND,
    continuousCapacity: Int = DEFAULT_CONTINUOUS_CAPACITY,
    continuousPerSecond: Double = DEFAULT_CONTINUOUS_PER_SECOND,
) {
    private data class ReplayEntry(val recordedAtMs: Long, val result: RemoteCommandResult)

    // Starts full and refills continuously at refillPerMs tokens per millisecond, capped at
    // capacity; each grant costs one token.
    private class TokenBucket(capacity: Int, private val refillPerMs: Double, nowMs: Long) {
        /**
         * Capacity is at least 1, so a full bucket can always grant once.
         */
        private val capacity = capacity.coerceAtLeast(1).toDouble()
        private var tokens = this.capacity
        private var lastRefillMs = nowMs

        fun tryAcquire(nowMs: Long): Boolean {
            // If the clock goes backward, elapsed is treated as zero, so no refill happens and
            // nothing is subtracted.
            val elapsed = (nowMs - lastRefillMs).coerceAtLeast(0L)
            if (elapsed > 0) {
                tokens = (tokens + elapsed * refillPerMs).coerceAtMost(capacity)
                lastRefillMs = nowMs
            }
            // Example with the discrete defaults (12 per second, so 0.012 per ms): after 18 quick
            // grants the bucket is empty, 50 ms later it holds 0.6 and refuses, and at 84 ms it
            // holds 1.008 and grants.
            if (tokens < 1.0) return false
            tokens -= 1.0
            return true
        }
    }

    // Access order is on, so the get in before also refreshes an entry, and trimToBound evicts the
    // least recently read or written entry.
    private val replay = LinkedHashMap<String, ReplayEntry>(16, 0.75f, true)
    // A negative rate becomes 0, so that bucket never refills after its first capacity is spent.
    private val discrete = TokenBucket(discreteCapacity, discretePerSecond.coerceAtLeast(0.0) / 1_000.0, clockMs())
    private val continuous = TokenBucket(continuousCapacity, continuousPerSecond.coerceAtLeast(0.0) / 1_000.0, clockMs())

    @Synchronized
    fun before(requestId: String, mutationClass: RemoteMutationClass): RemoteMutationDecision {
        // Trimmed and cut to 80 chars, the same as record, so both use one key; IDs that differ
        // only after 80 chars collide.
        val id = requestId.trim().take(80)
        require(id.isNotBlank()) { "Remote request ID is required." }
        val now = clockMs()
        purgeExpired(now)
        // The replay check comes before rate limiting, so a repeated ID spends no token and still
        // replays when the bucket is empty.
        replay[id]?.let { return RemoteMutationDecision.Replay(it.result) }

        val allowed = when (mutationClass) {
            // SAFETY mutations bypass both buckets.
            RemoteMutationClass.SAFETY -> true
            RemoteMutationClass.DISCRETE -> discrete.tryAcquire(now)
            RemoteMutationClass.CONTINUOUS -> continuous.tryAcquire(now)
        }
        return if (allowed) RemoteMutationDecision.Accept else RemoteMutationDecision.RateLimited
    }

    @Synchronized
    fun record(result: RemoteCommandResult) {
        val id = result.requestId.trim().take(80)
        // Unlike before, which throws, a blank ID is silently not stored.
        if (id.isBlank()) return
        val now = clockMs()
        purgeExpired(now)
        replay[id] = ReplayEntry(now, result.copy(requestId = id))
        trimToBound()
    }

    @Synchronized
    fun replaySize(): Int {
        purgeExpired(clockMs())
        return replay.size
    }

    private fun purgeExpired(nowMs: Long) {
        val iterator = replay.entries.iterator()
        while (iterator.hasNext()) {
            // An entry expires when its age reaches the TTL exactly: recorded at 1000 with a TTL
            // of 60000, it is removed at 61000.
            if (nowMs - iterator.next().value.recordedAtMs >= replayTtlMs) iterator.remove()
        }
    }

    private fun trimToBound() {
        val limit = maxReplayEntries.coerceAtLeast(1)
        while (replay.size > limit) {
            // The first entry in access order is the eldest, so each pass drops one entry until
            // the size is within the limit.
            val eldest = replay.entries.iterator()
            if (!eldest.hasNext()) return
            eldest.next()
            eldest.remove()
        }
    }

    companion object {
        const val DEFAULT_REPLAY_TTL_MS = 60_000L
        const val DEFAULT_MAX_REPLAY_ENTRIES = 256
        const val DEFAULT_DISCRETE_CAPACITY = 18
        const val DEFAULT_DISCRETE_PER_SECOND = 12.0
        const val DEFAULT_CONTINUOUS_CAPACITY = 30
        const val DEFAULT_CONTINUOUS_PER_SECOND = 24.0
    }
}

/*
 * Collects continuous mixer mutations and keeps only the latest one per track and parameter until
 * drain returns them and clears the buffer; every method locks the instance.
 */
package dev.rallavia.remote

class RemoteMixerCoalescer {
    private val pending = linkedMapOf<String, RemoteMixerMutation>()

    @Synchronized
    fun offer(value: RemoteMixerMutation) {
        val normalized = value.normalized()
        require(normalized.parameter in CONTINUOUS_PARAMETERS) {
            "Only continuous mixer values may be coalesced."
        }
        // A later mutation with the same key overwrites the stored value but keeps the key's
        // original position, so drain order follows first arrival.
        pending[normalized.coalescingKey] = normalized
    }

    @Synchronized
    fun drain(): List<RemoteMixerMutation> {
        if (pending.isEmpty()) return emptyList()
        return pending.values.toList().also { pending.clear() }
    }

    @Synchronized
    fun size(): Int = pending.size

    private companion object {
        val CONTINUOUS_PARAMETERS = setOf(
            RemoteMixerParameter.MASTER_VOLUME,
            RemoteMixerParameter.TRACK_VOLUME,
            RemoteMixerParameter.TRACK_PAN
        )
    }
}

/*
 * Asks each metadata provider in list order and returns the first non-empty candidate list. A
 * provider that throws is logged and skipped, and one that returns nothing is logged and passed
 * over. An error escapes only when no provider completed.
 */
package dev.rallavia.metadata

import dev.rallavia.debug.RallaViaDebugLog

/**
 * By default iTunes is tried before MusicBrainz.
 */
class PriorityMetadataProvider(
    private val providers: List<MetadataProvider> = listOf(
        ITunesMetadataProvider(),
        MusicBrainzMetadataProvider()
    )
) : MetadataProvider {
    override suspend fun search(query: MetadataQuery): List<MetadataCandidate> {
        var completedProviders = 0
        var lastFailure: Throwable? = null
        for (provider in providers) {
            val result = runCatching { provider.search(query) }
            if (result.isFailure) {
                lastFailure = result.exceptionOrNull()
                RallaViaDebugLog.state(
                    area = "METADATA",
                    message = "PROVIDER_FAILED provider=${provider::class.java.simpleName} error=${lastFailure?.javaClass?.simpleName}"
                )
                continue
            }
            completedProviders += 1
            val candidates = result.getOrDefault(emptyList())
            if (candidates.isNotEmpty()) {
                RallaViaDebugLog.state(
                    area = "METADATA",
                    message = "PROVIDER_SELECTED provider=${provider::class.java.simpleName} candidates=${candidates.size}"
                )
                return candidates
            }
            RallaViaDebugLog.state(
                area = "METADATA",
                message = "PROVIDER_EMPTY provider=${provider::class.java.simpleName}"
            )
        }
        // With two providers, where one throws and the other returns empty, completedProviders is
        // 1, so an empty list is returned and the failure is dropped.
        if (providers.isNotEmpty() && completedProviders == 0 && lastFailure != null) {
            throw lastFailure
        }
        return emptyList()
    }
}

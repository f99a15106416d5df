/*
 * Wraps a SongImporter so each import returns as soon as the delegate finishes, then enriches the
 * stored song's metadata in the background. Each public import method hands off to the delegate,
 * reports 100% COMPLETE and queues a coroutine. That coroutine waits briefly, reads the persisted
 * song, the settings and the connectivity state, and asks the enricher for metadata. The result is
 * merged into the newest stored copy of the song, filling only fields that still match the import
 * or are empty. It is written back only when something differs.
 */
package dev.rallavia.metadata

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import dev.rallavia.data.LibraryRepository
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.importer.ImportProgress
import dev.rallavia.importer.ImportStage
import dev.rallavia.importer.SongImporter
import dev.rallavia.settings.AppSettingsRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MetadataAwareSongImporter(
    private val context: Context,
    private val repository: LibraryRepository,
    private val settings: AppSettingsRepository,
    private val delegate: SongImporter,
    private val enricher: SongMetadataEnricher
) {
    /**
     * The IO dispatcher carries the repository, file and connectivity work. Because of
     * SupervisorJob, a child that throws does not cancel the scope or any other pending
     * enrichment.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * All three import methods have the same shape: the delegate's own progress callbacks run
     * first, and its result is returned unchanged.
     */
    suspend fun importZip(uri: Uri, onProgress: ((ImportProgress) -> Unit)? = null): SongImporter.ImportResult {
        val imported = delegate.importZip(uri, onProgress)
        return finishFast(imported, onProgress)
    }

    suspend fun importFolder(treeUri: Uri, onProgress: ((ImportProgress) -> Unit)? = null): SongImporter.ImportResult {
        val imported = delegate.importFolder(treeUri, onProgress)
        return finishFast(imported, onProgress)
    }

    suspend fun importFiles(uris: List<Uri>, onProgress: ((ImportProgress) -> Unit)? = null): SongImporter.ImportResult {
        val imported = delegate.importFiles(uris, onProgress)
        return finishFast(imported, onProgress)
    }

    /**
     * Completion is reported before enrichment starts, so a caller sees 100% while title, artist,
     * BPM, key or artwork may still change later in the repository.
     */
    private fun finishFast(
        imported: SongImporter.ImportResult,
        onProgress: ((ImportProgress) -> Unit)?
    ): SongImporter.ImportResult {
        onProgress?.invoke(ImportProgress(100, ImportStage.COMPLETE))
        // This does not block, because launch returns at once and the import result goes back to
        // the caller without waiting for metadata.
        scheduleEnrichment(imported)
        return imported
    }

    private fun scheduleEnrichment(imported: SongImporter.ImportResult) {
        backgroundScope.launch {
            // The short idle wait runs before any repository or enricher call is made.
            delay(POST_IMPORT_IDLE_DELAY_MS)
            enrichPersisted(imported)
        }
        // This is logged right after launch returns, so the coroutine may not have started yet.
        RallaViaDebugLog.state("METADATA", "BACKGROUND_QUEUED song=${imported.songId}")
    }

    private suspend fun enrichPersisted(imported: SongImporter.ImportResult) {
        // This snapshot is the reference for later detecting user edits; if the song no longer
        // exists, enrichment ends silently.
        val baselineBundle = repository.getSongBundle(imported.songId) ?: return
        val appSettings = settings.settings.first()
        val network = networkState()
        // Any active network counts here: internet and validated are only logged. For example, an
        // active but unvalidated network with online lookup enabled still gives true.
        val onlineAvailable = appSettings.metadataOnlineLookupEnabled && network.active

        RallaViaDebugLog.state(
            "METADATA",
            "BACKGROUND_START song=${imported.songId} active=${network.active} " +
                "internet=${network.internet} validated=${network.validated} onlineAttempt=$onlineAvailable"
        )

        // Any throwable from enrich is logged by class name only, and this song is then left as
        // stored, with no retry.
        val enrichment = runCatching {
            enricher.enrich(
                SongMetadataEnricher.Request(
                    songId = imported.songId,
                    currentTitle = baselineBundle.song.title,
                    currentArtist = baselineBundle.song.artist,
                    durationMs = baselineBundle.song.durationMs,
                    providedBpm = baselineBundle.song.bpm,
                    providedKey = baselineBundle.song.musicalKey,
                    tracks = baselineBundle.tracks,
                    songDir = File(context.filesDir, "library/${imported.songId}"),
                    missingBpm = baselineBundle.song.bpm == null,
                    missingDuration = baselineBundle.song.durationMs <= 0,
                    hasTrustedBpm = baselineBundle.song.bpm != null,
                    hasTrustedKey = !baselineBundle.song.musicalKey.isNullOrBlank(),
                    networkAvailable = onlineAvailable,
                    offlineAnalysisEnabled = appSettings.metadataLocalAnalysisEnabled,
                    artworkEnabled = appSettings.metadataArtworkEnabled
                )
            )
        }.getOrElse { error ->
            RallaViaDebugLog.warning(
                "METADATA",
                "BACKGROUND_FAILED song=${imported.songId} error=${error.javaClass.simpleName}"
            )
            return
        }

        // Only fill fields the user has not changed since the import finished.
        val latest = repository.getSong(imported.songId) ?: return
        // Title and artist are replaced only if they still equal the baseline snapshot, while BPM,
        // key and artwork only fill null values. Example: if the baseline title is "a" and the
        // user renamed it to "b", "b" is kept; if BPM is null and enrichment gives 120, BPM
        // becomes 120.
        val updated = latest.copy(
            title = if (latest.title == baselineBundle.song.title) enrichment.title else latest.title,
            artist = if (latest.artist == baselineBundle.song.artist) enrichment.artist else latest.artist,
            bpm = latest.bpm ?: enrichment.bpm,
            musicalKey = latest.musicalKey ?: enrichment.musicalKey,
            artworkPath = latest.artworkPath ?: enrichment.artworkPath
        )
        // Data class equality skips the write when the merge changed nothing.
        if (updated != latest) repository.updateSong(updated)
        RallaViaDebugLog.state(
            "METADATA",
            "BACKGROUND_COMPLETE song=${imported.songId} changed=${updated != latest}"
        )
    }

    /**
     * This returns all false when the service or active network is missing. If a network exists
     * but has null capabilities, active is true while internet and validated are false.
     */
    private fun networkState(): NetworkState {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkState(active = false, internet = false, validated = false)
        val network = manager.activeNetwork ?: return NetworkState(active = false, internet = false, validated = false)
        val capabilities = manager.getNetworkCapabilities(network)
        return NetworkState(
            active = true,
            internet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        )
    }

    private data class NetworkState(
        val active: Boolean,
        val internet: Boolean,
        val validated: Boolean
    )

    private companion object {
        /**
         * The delay is in milliseconds, counted from when the import returns.
         */
        const val POST_IMPORT_IDLE_DELAY_MS = 1_200L
    }
}

/*
 * Renders pitch-shifted copies of pad audio on the IO dispatcher and keeps them on disk, one
 * folder per pad. `materialize` returns the source itself when no shift is needed, reuses a
 * finished render whose name carries the current source fingerprint, or renders into a hidden temp
 * file and moves it into place. After a new render it trims the whole cache, deleting the oldest
 * files first. `cachedOrSource` and `cachedKeys` only look on disk and never render, and
 * `removeFamily` drops one pad's folder.
 */
package dev.rallavia.pad

import android.content.Context
import dev.rallavia.audio.NativeAudioEngine
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.importer.WavMetadataReader
import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-audio-thread disk cache for pad pitch-transposition renders. */
class PadPitchCache(
    context: Context,
    private val renderer: NativeAudioEngine,
) {
    private val root = File(context.applicationContext.filesDir, "pads/pitch-cache-v1").apply { mkdirs() }

    /**
     * Any thrown error, including a missing source or a failed render, comes back as a `Result`
     * failure instead of propagating.
     */
    suspend fun materialize(pad: PadSlot, targetKey: PadKey): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val source = File(pad.filePath)
            require(source.isFile) { "Pad source audio is missing." }
            if (targetKey == pad.sourceKey) return@runCatching source
            val semitones = pad.sourceKey.semitonesTo(targetKey)
            val family = File(root, safeFamilyId(pad.id))
            family.mkdirs()
            // Source size and modification time form the fingerprint, so a 2048-byte file modified
            // at 5000 ms gives "2048-5000", and editing the source changes every render name.
            val fingerprint = "${source.length()}-${source.lastModified()}"
            val finalFile = File(family, "${pad.sourceKey.name}-to-${targetKey.name}-$fingerprint.wav")
            // A file of 44 bytes or less, the size of a canonical WAV header, is treated as
            // holding no audio. Touching the file's time marks it as recently used, so pruning
            // deletes it later.
            if (finalFile.isFile && finalFile.length() > 44L) {
                finalFile.setLastModified(System.currentTimeMillis())
                return@runCatching finalFile
            }
            // Removes renders made from an older version of the source. Other keys with the
            // current fingerprint stay, and so do their temp files while they render.
            family.listFiles()?.filter { it.isFile && !it.name.endsWith("-$fingerprint.wav") && !it.name.endsWith("-$fingerprint.wav.tmp") }
                ?.forEach { runCatching { it.delete() } }
            val metadata = WavMetadataReader.read(source)
            val entity = TrackEntity(
                songId = "pad-render",
                name = pad.name,
                filePath = source.absolutePath,
                type = "PAD",
                channels = metadata.channels,
                sampleRate = metadata.sampleRate,
                bitDepth = metadata.bitDepth,
                durationMs = metadata.durationMs,
                sortOrder = 0,
            )
            // The leading dot and the `.tmp` suffix keep this file out of pruning, which only
            // counts `.wav` files. Deleting first clears a leftover from an earlier failed run.
            val temporary = File(family, ".${finalFile.name}.tmp").apply { delete() }
            RallaViaDebugLog.io("PADS", "KEY_RENDER_START id=${pad.id} ${pad.sourceKey.displayLabel}->${targetKey.displayLabel} semitones=$semitones")
            val error = renderer.renderRehearsalMix(
                outputPath = temporary.absolutePath,
                tracks = listOf(entity),
                stemOnly = null,
                outputExport = 4,
                startFrame = 0L,
                outputGain = 1f,
                rehearsalPlaybackSpeed = 1f,
                transposeSemitones = semitones,
                normalizePeak = false,
                loopPlayback = false,
                revision = 1,
                stereoRoute = StereoRoute.BOTH,
            )
            // A render counts as failed if the engine reports an error, or if it leaves no file or
            // only a header.
            if (error != null || !temporary.isFile || temporary.length() <= 44L) {
                throw IllegalArgumentException(error ?: "Could not render the requested pad key.")
            }
            // If the rename fails, the file is copied and the temp file deleted, so the final name
            // still ends up holding the render.
            if (!temporary.renameTo(finalFile)) {
                temporary.copyTo(finalFile, overwrite = true)
                temporary.delete()
            }
            finalFile.setLastModified(System.currentTimeMillis())
            // Pruning runs after the new file's time is set, so the fresh render is the newest
            // file and is deleted last.
            pruneGlobalCache()
            RallaViaDebugLog.io("PADS", "KEY_RENDER_COMPLETE id=${pad.id} key=${targetKey.displayLabel} bytes=${finalFile.length()}")
            finalFile
        }
    }

    /**
     * Returns null when the source is missing or no valid render exists for the source's current
     * fingerprint.
     */
    fun cachedOrSource(pad: PadSlot, targetKey: PadKey): File? {
        val source = File(pad.filePath).takeIf { it.isFile } ?: return null
        if (targetKey == pad.sourceKey) return source
        val fingerprint = "${source.length()}-${source.lastModified()}"
        return File(File(root, safeFamilyId(pad.id)), "${pad.sourceKey.name}-to-${targetKey.name}-$fingerprint.wav")
            .takeIf { it.isFile && it.length() > 44L }
    }

    /**
     * The source key is always included, even when the source file is missing.
     */
    fun cachedKeys(pad: PadSlot): Set<PadKey> = buildSet {
        add(pad.sourceKey)
        PadKey.entries.forEach { key -> if (cachedOrSource(pad, key) != null) add(key) }
    }

    fun removeFamily(padId: String) {
        File(root, safeFamilyId(padId)).deleteRecursively()
    }

    /**
     * Example: 300 MiB of renders against the 256 MiB limit deletes the oldest files until 256 MiB
     * or less remain. If a delete fails, the total does not drop and the loop moves on.
     */
    private fun pruneGlobalCache() {
        val files = root.walkTopDown().filter { it.isFile && it.extension.equals("wav", true) }.toList()
        var total = files.sumOf { it.length() }
        if (total <= MAX_CACHE_BYTES) return
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (total <= MAX_CACHE_BYTES) return
            val bytes = file.length()
            if (file.delete()) total -= bytes
        }
    }

    /**
     * Keeps only letters, digits, '-' and '_', and at most 64 characters, so "a/b.c" becomes
     * "abc". An id with none of these becomes "pad".
     */
    private fun safeFamilyId(value: String): String = value
        .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        .take(64)
        .ifBlank { "pad" }

    private companion object {
        /**
         * 256 MiB, which is 268,435,456 bytes.
         */
        const val MAX_CACHE_BYTES = 256L * 1024L * 1024L
    }
}

/*
 * Imports a user-picked audio URI into app-private storage as a WAV file and records it as a new
 * pad slot, and removes slots along with their pitch-cache entries and audio. Import runs on the
 * IO dispatcher and moves through a fixed order: check bank capacity, copy the source with a size
 * cap, rename WAV input or decode anything else, check the duration from WAV metadata, then upsert
 * a normalized slot into the library store. Every failure inside the import is caught into the
 * returned Result.
 */
package dev.rallavia.pad

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.importer.PlatformAudioToWavDecoder
import dev.rallavia.importer.WavMetadataReader
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PadImporter(
    context: Context,
    private val library: PadLibraryStore,
    private val pitchCache: PadPitchCache,
) {
    private val appContext = context.applicationContext

    suspend fun import(
        uri: Uri,
        name: String? = null,
        sourceKey: PadKey = PadKey.C,
        mode: PadTriggerMode = PadTriggerMode.ONE_SHOT,
        volume: Float = 1f,
        pan: Float = 0f,
        outputRoute: StereoRoute = StereoRoute.BOTH,
        outputBus: OutputBus = OutputBus.OUT_1_2,
        chokeGroup: Int = 0,
    ): Result<PadSlot> = withContext(Dispatchers.IO) {
        runCatching {
            // Capacity is counted from a snapshot of the library, so with 31 slots an import
            // proceeds and with 32 it fails before any file is created.
            require(library.snapshot().slots.size < 32) {
                "Pad Bank is full (32 families). Remove a pad family before importing another."
            }
            val resolver = appContext.contentResolver
            val displayName = queryDisplayName(uri).ifBlank { "pad-audio" }
            // For example "Loop.MP3" gives "mp3", and a name with no dot gives "bin", which
            // matches no WAV extension, so that file is decoded unless its MIME type says WAV.
            val extension = displayName.substringAfterLast('.', "bin").lowercase()
            val padId = UUID.randomUUID().toString()
            val directory = File(appContext.filesDir, "pads/audio").apply { mkdirs() }
            // The leading dot and "-source" suffix keep the temporary copy apart from the final
            // "<id>.wav" in the same directory.
            val sourceFile = File(directory, ".$padId-source.$extension")
            val wavFile = File(directory, "$padId.wav")

            // Any failure once the files exist removes both of them.
            val slot = try {
                resolver.openInputStream(uri)
                    ?.use { input ->
                        sourceFile.outputStream().buffered(COPY_BUFFER).use { output ->
                            val buffer = ByteArray(COPY_BUFFER)
                            var copied = 0L
                            while (true) {
                                val read = input.read(buffer)
                                // A read of -1 marks end of stream; a zero read also ends the copy
                                // here.
                                if (read <= 0) break
                                copied += read
                                // The limit is checked before each write, so the chunk that pushes
                                // the total past 128 MiB is never written and the catch below
                                // deletes the partial copy.
                                require(copied <= MAX_SOURCE_BYTES) {
                                    "Pad source exceeds the 128 MiB import limit."
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    ?: error("Could not open the selected pad audio.")

                val mime = resolver.getType(uri).orEmpty().lowercase()
                if (extension in WAV_EXTENSIONS || mime in WAV_MIME_TYPES) {
                    // If the rename fails, the bytes are copied and the source deleted, so the WAV
                    // path exists either way.
                    if (!sourceFile.renameTo(wavFile)) {
                        sourceFile.copyTo(wavFile, overwrite = true)
                        sourceFile.delete()
                    }
                } else {
                    PlatformAudioToWavDecoder.decode(sourceFile, wavFile)
                }
                val metadata = WavMetadataReader.read(wavFile)
                // The range starts at 1 so zero-length audio is rejected along with anything over
                // 60,000 ms.
                require(metadata.durationMs in 1..MAX_PAD_DURATION_MS) {
                    "Pads must be 60 seconds or shorter."
                }
                // An explicit name wins; otherwise the display name loses its last extension, so
                // "Warm Pad.wav" becomes "Warm Pad".
                val title = sanitizeName(name ?: displayName.substringBeforeLast('.'))
                val importedSlot = PadSlot(
                    id = padId,
                    name = title,
                    filePath = wavFile.absolutePath,
                    sourceKey = sourceKey,
                    mode = mode,
                    volume = volume,
                    pan = pan,
                    outputRoute = outputRoute,
                    outputBus = outputBus,
                    chokeGroup = chokeGroup,
                ).normalized()
                library.upsert(importedSlot)
                RallaViaDebugLog.io(
                    "PADS",
                    "IMPORT_FAMILY id=$padId name=${importedSlot.name} sourceKey=${importedSlot.sourceKey.displayLabel} " +
                        "durationMs=${metadata.durationMs} rate=${metadata.sampleRate} channels=${metadata.channels}",
                )
                importedSlot
            } catch (error: Throwable) {
                wavFile.delete()
                sourceFile.delete()
                throw error
            }
            // After a rename the source no longer exists, so this delete only matters for decoded
            // input.
            sourceFile.delete()
            slot
        }
    }

    fun remove(padId: String, deleteAudio: Boolean = true) {
        // The slot is looked up before removal so its file path is still known; if the id is
        // absent, no audio is deleted, and a failed delete is ignored.
        val slot = library.snapshot().slots.firstOrNull { it.id == padId }
        library.remove(padId)
        pitchCache.removeFamily(padId)
        if (deleteAudio && slot != null) {
            runCatching { File(slot.filePath).delete() }
        }
    }

    /**
     * Yields an empty string when the query throws, returns no cursor, has no row or holds a null
     * name; the caller then uses "pad-audio".
     */
    private fun queryDisplayName(uri: Uri): String =
        runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) "" else cursor.getString(0).orEmpty()
            }.orEmpty()
        }.getOrDefault("")

    /**
     * For example "  My\n\nPad  " becomes "My Pad"; the result is cut to 48 characters and a blank
     * result becomes "Pad".
     */
    private fun sanitizeName(value: String): String =
        value.replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(48)
            .ifBlank { "Pad" }

    private companion object {
        /**
         * 128 MiB is 134,217,728 bytes, and the copy buffer is 512 KiB.
         */
        const val MAX_SOURCE_BYTES = 128L * 1024L * 1024L
        const val MAX_PAD_DURATION_MS = 60_000L
        const val COPY_BUFFER = 512 * 1024
        val WAV_EXTENSIONS = setOf("wav", "wave")
        val WAV_MIME_TYPES = setOf("audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave")
    }
}

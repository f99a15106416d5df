/*
 * Builds a mono 16-bit WAV at GuideCueAnalyzer.SAMPLE_RATE for one song. It reads the song's
 * sections from the repository, prepares the pack's cues when none are loaded yet, picks a
 * language, and places each matching cue at its section start. The mix is streamed to a temp file,
 * which then replaces the guide file. Progress reports 0, then 10 once the cues are placed, up to
 * 99 while writing, and 100 at the end.
 */
package dev.rallavia.guide

import android.content.Context
import dev.rallavia.data.LibraryRepository
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a song's spoken guide: each section gets the pack's cue for its name, in the chosen language,
 * at the section's start. The guide sits under the song's portable files, so a stage pack carries it.
 */
class NativeGuideReanalyzer(
    private val context: Context,
    private val repository: LibraryRepository,
    private val guidePacks: GuidePackManager,
) {
    data class Result(val language: String, val cues: Int, val file: File)

    /**
     * The path sits under the song's files folder in app storage, and each reanalyze overwrites
     * this file.
     */
    fun guideFile(songId: String): File = File(context.filesDir, "library/$songId/files/native-guide/guide.wav")

    suspend fun reanalyze(songId: String, language: String, onProgress: (Int) -> Unit): Result =
        withContext(Dispatchers.IO) {
            onProgress(0)
            val bundle = repository.getSongBundle(songId) ?: throw IllegalStateException("La canción ya no existe.")
            require(bundle.sections.isNotEmpty()) { "La canción no tiene secciones para guiar." }
            /**
             * Cues are loaded only when no language is prepared, so later calls reuse the cues
             * already in memory.
             */
            if (GuideCueAnalyzer.languages().isEmpty()) GuideCueAnalyzer.prepare(guidePacks.listSamples())
            val available = GuideCueAnalyzer.languages()
            require(available.isNotEmpty()) { "No hay ningún paquete de guía instalado." }
            // "auto" follows the device language when the pack has it.
            val chosen = if (language == "auto") {
                // Otherwise the alphabetically first pack language is used. For example, a device
                // set to fr with a pack of es and en picks en.
                Locale.getDefault().language.takeIf { it in available } ?: available.sorted().first()
            } else {
                language.also { require(it in available) { "El paquete de guía no tiene el idioma $it." } }
            }
            /**
             * Each match becomes a pair of start frame and samples. At 48 kHz, a section at 2500
             * ms starts at frame 120000. Sections with no matching cue are skipped.
             */
            val cues = bundle.sections.sortedBy { it.startMs }.mapNotNull { section ->
                GuideCueAnalyzer.cueFor(chosen, section.name)?.let { section.startMs * GuideCueAnalyzer.SAMPLE_RATE / 1000 to it }
            }
            require(cues.isNotEmpty()) { "Ninguna sección coincide con las muestras del paquete de guía." }
            onProgress(10)
            /**
             * The guide lasts at least as long as the song and is extended so the last cue is
             * never cut short.
             */
            val frames = maxOf(
                bundle.song.durationMs * GuideCueAnalyzer.SAMPLE_RATE / 1000,
                cues.maxOf { (start, pcm) -> start + pcm.size }
            )
            val target = guideFile(songId)
            target.parentFile?.mkdirs()
            /**
             * Written beside the target and then moved over it, so the existing guide is never
             * half-overwritten while writing.
             */
            val temp = File(target.parentFile, "guide.wav.tmp")
            writeGuide(temp, frames, cues, onProgress)
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            onProgress(100)
            Result(chosen, cues.size, target)
        }

    // Written block by block, so a long song never needs its whole guide in memory.
    private fun writeGuide(file: File, frames: Long, cues: List<Pair<Long, ShortArray>>, onProgress: (Int) -> Unit) {
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            // Builds a 44-byte header for one channel, 16 bits and SAMPLE_RATE. The size fields
            // come from frames before any audio is written, at 2 bytes per frame.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x46464952).putInt((36 + frames * 2).toInt()).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort(1).putShort(1)
                .putInt(GuideCueAnalyzer.SAMPLE_RATE).putInt(GuideCueAnalyzer.SAMPLE_RATE * 2).putShort(2).putShort(16)
                .putInt(0x61746164).putInt((frames * 2).toInt())
            out.write(header.array())
            // Each block holds BLOCK_FRAMES frames and reuses one byte buffer.
            val block = ByteBuffer.allocate(BLOCK_FRAMES * 2).order(ByteOrder.LITTLE_ENDIAN)
            var start = 0L
            while (start < frames) {
                val count = minOf(BLOCK_FRAMES.toLong(), frames - start).toInt()
                val mix = IntArray(count)
                // Only cues that overlap this block are mixed. For example, with the block
                // covering frames 48000 to 95999 and a 10000-sample cue at 90000, mix[42000] to
                // mix[47999] take pcm[0] to pcm[5999], and the rest of the cue goes into the next
                // block.
                cues.filter { (at, pcm) -> at < start + count && at + pcm.size > start }.forEach { (at, pcm) ->
                    for (i in maxOf(0L, at - start).toInt() until minOf(count.toLong(), at + pcm.size - start).toInt()) {
                        // Summed in Int, so overlapping cues cannot wrap before the clamp.
                        mix[i] += pcm[(start + i - at).toInt()]
                    }
                }
                block.clear()
                // Clamped to the 16-bit range, so loud overlaps saturate instead of wrapping.
                mix.forEach { block.putShort(it.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) }
                out.write(block.array(), 0, count * 2)
                start += count
                // Reaches 99 on the last block; the final 100 is reported after the file is moved
                // into place.
                onProgress(10 + (start * 89 / frames).toInt())
            }
        }
    }

    private companion object {
        const val BLOCK_FRAMES = 48_000
    }
}

package dev.rallavia.waveform

import dev.rallavia.audio.PcmWavReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * The overview peaks of a song: per bucket, the lowest and highest sample over all its WAV
 * tracks. They are kept in the song folder and rebuilt when any track file changes.
 */
object WaveformPeakCache {
    private const val BUCKETS = 600
    private const val FILE_NAME = ".waveform-peaks"
    private const val VERSION = 1

    class PeakData(val durationMs: Long, val bucketCount: Int, val min: FloatArray, val max: FloatArray)

    fun loadOrGenerate(songDir: File): PeakData {
        val tracks = songDir.walkTopDown().filter { it.isFile && it.extension.equals("wav", true) }.sortedBy { it.path }.toList()
        require(tracks.isNotEmpty()) { "No audio tracks in ${songDir.name}" }
        // Names, sizes and dates of the tracks; any change invalidates the cache.
        val signature = tracks.joinToString("|") { "${it.relativeTo(songDir)}:${it.length()}:${it.lastModified()}" }.hashCode()
        val cache = File(songDir, FILE_NAME)
        runCatching { read(cache, signature) }.getOrNull()?.let { return it }
        val durationMs = tracks.maxOf { file -> PcmWavReader(file).use { it.frames * 1000L / it.sampleRate } }.coerceAtLeast(1L)
        val min = FloatArray(BUCKETS)
        val max = FloatArray(BUCKETS)
        tracks.forEach { file ->
            PcmWavReader(file).use { reader ->
                val frame = FloatArray(reader.channels)
                var index = 0L
                while (reader.read(frame)) {
                    val bucket = (index++ * 1000.0 / reader.sampleRate * BUCKETS / durationMs).toInt().coerceAtMost(BUCKETS - 1)
                    frame.forEach { sample ->
                        if (sample < min[bucket]) min[bucket] = sample
                        if (sample > max[bucket]) max[bucket] = sample
                    }
                }
            }
        }
        val data = PeakData(durationMs, BUCKETS, min, max)
        runCatching { write(cache, signature, data) }
        return data
    }

    private fun read(file: File, signature: Int): PeakData? = DataInputStream(file.inputStream().buffered()).use { input ->
        if (input.readInt() != VERSION || input.readInt() != signature) return null
        val durationMs = input.readLong()
        val count = input.readInt()
        PeakData(durationMs, count, FloatArray(count) { input.readFloat() }, FloatArray(count) { input.readFloat() })
    }

    private fun write(file: File, signature: Int, data: PeakData) = DataOutputStream(file.outputStream().buffered()).use { out ->
        out.writeInt(VERSION)
        out.writeInt(signature)
        out.writeLong(data.durationMs)
        out.writeInt(data.bucketCount)
        data.min.forEach(out::writeFloat)
        data.max.forEach(out::writeFloat)
    }
}

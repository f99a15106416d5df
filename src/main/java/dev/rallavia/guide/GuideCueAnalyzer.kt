package dev.rallavia.guide

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Turns the pack's spoken samples into ready-to-mix cues: mono 16-bit at [SAMPLE_RATE], with the
 * silence around the word cut so that a cue placed at a section start is heard right there.
 */
object GuideCueAnalyzer {
    const val SAMPLE_RATE = 48_000

    // About -40 dBFS: quieter than any spoken word, louder than a recording's noise floor.
    private const val SILENCE = 328

    @Volatile
    private var prepared: Map<String, Map<String, ShortArray>> = emptyMap()

    /** Prepares every readable sample, replacing what was prepared before; returns how many are ready. */
    fun prepare(samples: List<GuidePackManager.GuideSample>): Int {
        val cues = mutableMapOf<String, MutableMap<String, ShortArray>>()
        samples.forEach { sample ->
            val pcm = runCatching { trim(readWav(sample.file)) }.getOrNull() ?: return@forEach
            if (pcm.isNotEmpty()) cues.getOrPut(sample.language) { mutableMapOf() }[cueKey(sample.cue)] = pcm
        }
        prepared = cues
        return cues.values.sumOf { it.size }
    }

    internal fun languages(): Set<String> = prepared.keys

    /** The cue whose name the section name is, or starts with ("Coro 2" takes "coro"); the longest wins. */
    internal fun cueFor(language: String, sectionName: String): ShortArray? {
        val cues = prepared[language] ?: return null
        val key = cueKey(sectionName)
        if (key.isEmpty()) return null
        return cues[key] ?: cues.entries.filter { key.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
    }

    private fun cueKey(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD).lowercase(Locale.ROOT).replace(Regex("[^a-z]"), "")

    private fun trim(pcm: ShortArray): ShortArray {
        val first = pcm.indexOfFirst { abs(it.toInt()) > SILENCE }
        if (first < 0) return ShortArray(0)
        val last = pcm.indexOfLast { abs(it.toInt()) > SILENCE }
        return pcm.copyOfRange(first, last + 1)
    }

    /** Reads a 16-bit PCM WAV, mixed down to mono and resampled (linearly) to [SAMPLE_RATE]. */
    internal fun readWav(file: File): ShortArray {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.remaining() >= 12 && bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) {
            "Not a WAV file: ${file.name}"
        }
        var channels = 0
        var rate = 0
        var bits = 0
        var offset = 12
        while (offset + 8 <= bytes.limit()) {
            val id = bytes.getInt(offset)
            val size = bytes.getInt(offset + 4)
            val body = offset + 8
            if (id == 0x20746d66) { // "fmt "
                require(bytes.getShort(body).toInt() == 1) { "Only PCM WAV samples are supported." }
                channels = bytes.getShort(body + 2).toInt()
                rate = bytes.getInt(body + 4)
                bits = bytes.getShort(body + 14).toInt()
            } else if (id == 0x61746164) { // "data"
                require(channels > 0 && rate > 0 && bits == 16) { "Only 16-bit PCM WAV samples are supported." }
                val frames = (minOf(size, bytes.limit() - body) / (2 * channels))
                val mono = ShortArray(frames) { frame ->
                    var sum = 0
                    for (channel in 0 until channels) sum += bytes.getShort(body + (frame * channels + channel) * 2)
                    (sum / channels).toShort()
                }
                return resample(mono, rate)
            }
            offset = body + size + (size and 1)
        }
        throw IllegalArgumentException("WAV without audio data: ${file.name}")
    }

    private fun resample(pcm: ShortArray, rate: Int): ShortArray {
        if (rate == SAMPLE_RATE || pcm.isEmpty()) return pcm
        val length = (pcm.size.toLong() * SAMPLE_RATE / rate).toInt()
        return ShortArray(length) { index ->
            val position = index.toDouble() * rate / SAMPLE_RATE
            val left = position.toInt().coerceAtMost(pcm.size - 1)
            val right = (left + 1).coerceAtMost(pcm.size - 1)
            val weight = position - left
            (pcm[left] * (1 - weight) + pcm[right] * weight).toInt().toShort()
        }
    }
}

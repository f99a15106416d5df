package dev.rallavia.importer

import dev.rallavia.audio.PcmWavReader
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Tempo, grid and key from the WAV stems. The audio is mixed to mono and averaged down to about
 * 11 kHz first: enough for click onsets to the millisecond and for pitches up to B5.
 */
internal object AudioAnalysis {
    private const val TARGET_RATE = 11_025

    class Mono(val samples: FloatArray, val rate: Int)

    data class Grid(val bpm: Double, val firstBeatMs: Long)

    fun readMono(file: File, maxMs: Long): Mono = PcmWavReader(file).use { reader ->
        val factor = (reader.sampleRate / TARGET_RATE).coerceAtLeast(1)
        val frames = minOf(reader.frames, reader.sampleRate * maxMs / 1000)
        val frame = FloatArray(reader.channels)
        val out = FloatArray((frames / factor).toInt())
        for (i in out.indices) {
            var sum = 0f
            repeat(factor) {
                reader.read(frame)
                sum += frame.sum()
            }
            out[i] = sum / (factor * reader.channels)
        }
        Mono(out, reader.sampleRate / factor)
    }

    /** Hits of a click-like signal: the first sample over 30% of the peak after at least 60 ms below it. */
    fun onsetsMs(mono: Mono): List<Double> {
        val peak = mono.samples.maxOfOrNull { abs(it) } ?: return emptyList()
        if (peak < 1e-4f) return emptyList()
        val threshold = peak * 0.3f
        val gap = mono.rate * 60 / 1000
        var lastLoud = -gap
        val onsets = mutableListOf<Double>()
        mono.samples.forEachIndexed { i, s ->
            if (abs(s) >= threshold) {
                if (i - lastLoud >= gap) onsets += i * 1000.0 / mono.rate
                lastLoud = i
            }
        }
        return onsets
    }

    /**
     * Beat period from the median gap between hits, refined by a least-squares fit of every hit
     * to its beat number so one late hit does not move the tempo. Null with fewer than 4 hits.
     */
    fun beatGrid(onsets: List<Double>, foldInto: ClosedFloatingPointRange<Double>? = null): Grid? {
        if (onsets.size < 4) return null
        val median = onsets.zipWithNext { a, b -> b - a }.sorted().let { it[it.size / 2] }
        if (median <= 0.0) return null
        val first = onsets.first()
        val beats = onsets.map { ((it - first) / median).roundToLong().toDouble() }
        val meanBeat = beats.average()
        val meanTime = onsets.average()
        val slope = beats.indices.sumOf { (beats[it] - meanBeat) * (onsets[it] - meanTime) } /
            beats.sumOf { (it - meanBeat) * (it - meanBeat) }
        var bpm = 60_000.0 / slope
        if (foldInto != null) {
            while (bpm < foldInto.start) bpm *= 2
            while (bpm > foldInto.endInclusive) bpm /= 2
        }
        return Grid((bpm * 10).roundToLong() / 10.0, first.roundToLong())
    }

    /** Adds the energy of every pitch from A2 to B5 into 12 pitch classes (Goertzel, Hann window). */
    fun addChroma(mono: Mono, chroma: DoubleArray) {
        val n = 4096
        val frames = mono.samples.size / n
        if (frames == 0) return
        val step = (frames / 150).coerceAtLeast(1)
        val window = DoubleArray(n) { 0.5 - 0.5 * cos(2 * PI * it / (n - 1)) }
        for (f in 0 until frames step step) {
            val offset = f * n
            for (midi in 45..83) {
                val freq = 440.0 * 2.0.pow((midi - 69) / 12.0)
                val coeff = 2 * cos(2 * PI * freq / mono.rate)
                var s1 = 0.0
                var s2 = 0.0
                for (i in 0 until n) {
                    val s0 = mono.samples[offset + i] * window[i] + coeff * s1 - s2
                    s2 = s1
                    s1 = s0
                }
                chroma[midi % 12] += sqrt((s1 * s1 + s2 * s2 - coeff * s1 * s2).coerceAtLeast(0.0))
            }
        }
    }

    /** Krumhansl-Kessler key profiles correlated with the chroma at all 24 major and minor keys. */
    fun keyOf(chroma: DoubleArray): String? {
        if (chroma.all { it == 0.0 }) return null
        var best: String? = null
        var bestScore = Double.NEGATIVE_INFINITY
        for (tonic in 0 until 12) {
            for ((profile, suffix) in listOf(MAJOR to "", MINOR to "m")) {
                val score = correlation(DoubleArray(12) { chroma[(it + tonic) % 12] }, profile)
                if (score > bestScore) {
                    bestScore = score
                    best = NOTE_NAMES[tonic] + suffix
                }
            }
        }
        return best
    }

    private fun correlation(a: DoubleArray, b: DoubleArray): Double {
        val ma = a.average()
        val mb = b.average()
        var num = 0.0
        var da = 0.0
        var db = 0.0
        for (i in a.indices) {
            num += (a[i] - ma) * (b[i] - mb)
            da += (a[i] - ma) * (a[i] - ma)
            db += (b[i] - mb) * (b[i] - mb)
        }
        return if (da == 0.0 || db == 0.0) 0.0 else num / sqrt(da * db)
    }

    private val NOTE_NAMES = listOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)
}

package dev.rallavia.audio

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.InputStream

/**
 * Streams the frames of a PCM WAV file (8/16/24/32-bit integer or 32-bit float) as floats in
 * -1..1, one frame at a time, so long stems never have to fit in memory at once.
 */
internal class PcmWavReader(file: File) : Closeable {
    private val input: InputStream = BufferedInputStream(file.inputStream(), 1 shl 16)
    val channels: Int
    val sampleRate: Int
    val frames: Long
    private val bytesPerSample: Int
    private val isFloat: Boolean
    private var remaining = 0L

    init {
        try {
            require(readTag() == "RIFF") { "${file.name} is not a WAV file" }
            readInt()
            require(readTag() == "WAVE") { "${file.name} is not a WAV file" }
            var format = 0
            var channelCount = 0
            var rate = 0
            var bits = 0
            while (true) {
                val tag = readTag()
                val size = readInt().toLong() and 0xFFFFFFFFL
                if (tag == "data") {
                    remaining = size
                    break
                }
                if (tag == "fmt ") {
                    format = readShort()
                    channelCount = readShort()
                    rate = readInt()
                    skip(6)
                    bits = readShort()
                    var used = 16L
                    // WAVE_FORMAT_EXTENSIBLE keeps the real format code in its sub-format GUID.
                    if (format == 0xFFFE && size >= 26) {
                        skip(8)
                        format = readShort()
                        used = 26
                    }
                    skip(size - used + (size and 1))
                } else {
                    skip(size + (size and 1))
                }
            }
            require(channelCount > 0 && rate > 0 && (format == 1 && bits in setOf(8, 16, 24, 32) || format == 3 && bits == 32)) {
                "${file.name}: unsupported WAV encoding (format $format, $bits bits)"
            }
            channels = channelCount
            sampleRate = rate
            bytesPerSample = bits / 8
            isFloat = format == 3
            frames = remaining / (bytesPerSample * channels)
            remaining = frames
        } catch (error: Throwable) {
            input.close()
            throw error
        }
    }

    /** Fills frame[0 until channels]; false once the data chunk is exhausted. */
    fun read(frame: FloatArray): Boolean {
        if (remaining <= 0L) return false
        for (channel in 0 until channels) frame[channel] = readSample()
        remaining--
        return true
    }

    private fun readSample(): Float {
        if (isFloat) return Float.fromBits(readInt())
        if (bytesPerSample == 1) return (byte() - 128) / 128f
        var value = 0
        for (index in 0 until bytesPerSample) value = value or (byte() shl (8 * (4 - bytesPerSample + index)))
        return value / 2147483648f
    }

    private fun byte(): Int = input.read().also { if (it < 0) throw EOFException("Truncated WAV data") }
    private fun readShort(): Int = byte() or (byte() shl 8)
    private fun readInt(): Int = readShort() or (readShort() shl 16)
    private fun readTag(): String = String(CharArray(4) { byte().toChar() })
    // Chunks before the data (fmt tails, LIST, fact) are small, so skipping byte by byte is cheap.
    private fun skip(count: Long) = repeat(count.toInt()) { byte() }

    override fun close() = input.close()
}

/*
 * Reads a WAV file's channel count, sample rate, bit depth and duration by walking its RIFF chunks
 * from byte 12. The walk stops once both the format and data chunks are found. read checks the
 * 12-byte RIFF/WAVE header, then reads one 8-byte chunk header at a time, keeping up to 64 bytes
 * of the format chunk and the clamped size of the data chunk. Duration is the number of whole
 * frames in the data divided by the sample rate.
 */
package dev.rallavia.importer

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class WavMetadata(
    val channels: Int,
    val sampleRate: Int,
    val bitDepth: Int,
    val durationMs: Long
)

/** Reads the RIFF/WAVE header: format chunk and data chunk, skipping any others (LIST, bext, ...). */
object WavMetadataReader {
    fun read(file: File): WavMetadata = RandomAccessFile(file, "r").use { raf ->
        val length = raf.length()
        require(length >= 12) { "Not a WAV file: ${file.name}" }
        val head = bytes(raf, 12)
        require(String(head, 0, 4, Charsets.US_ASCII) == "RIFF" && String(head, 8, 4, Charsets.US_ASCII) == "WAVE") {
            "Not a WAV file: ${file.name}"
        }
        var fmt: ByteBuffer? = null
        var dataBytes = -1L
        // A chunk is read only if a full 8-byte header fits before the end of the file, so chunks
        // after the two needed ones are never touched.
        while (raf.filePointer + 8 <= length && (fmt == null || dataBytes < 0)) {
            val chunk = bytes(raf, 8)
            val id = String(chunk, 0, 4, Charsets.US_ASCII)
            // The size is read as a signed int and masked to unsigned, so 0xFFFFFFFF becomes
            // 4294967295 rather than -1.
            val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            val start = raf.filePointer
            when (id) {
                "fmt " -> fmt = ByteBuffer.wrap(bytes(raf, size.coerceAtMost(64L).toInt())).order(ByteOrder.LITTLE_ENDIAN)
                // Streamed recorders leave the size at 0 or 0xFFFFFFFF; the file end bounds it either way.
                "data" -> dataBytes = if (size == 0L || size == 0xFFFFFFFFL) length - start else minOf(size, length - start)
            }
            // RIFF pads odd-sized chunks with one byte: a 7-byte chunk whose body starts at 20
            // moves the pointer to 28. A seek past the end simply ends the loop through its length
            // check.
            raf.seek(start + size + (size and 1L))
        }
        requireNotNull(fmt) { "WAV without format chunk: ${file.name}" }
        require(dataBytes >= 0) { "WAV without data chunk: ${file.name}" }
        // The offsets follow the standard WAVE format chunk: channels at 2, sample rate at 4 and
        // bits per sample at 14, all little-endian.
        val channels = fmt.getShort(2).toInt()
        val sampleRate = fmt.getInt(4)
        val bitDepth = fmt.getShort(14).toInt()
        require(channels > 0 && sampleRate > 0 && bitDepth > 0) { "Unsupported WAV format: ${file.name}" }
        // Bytes per sample round up, so 24-bit stereo gives 2 * 3 = 6 bytes per frame.
        val frameBytes = channels.toLong() * ((bitDepth + 7) / 8)
        // Frames are counted before scaling: 1,058,400 bytes of 16-bit stereo at 44100 Hz are
        // 264,600 frames, and 264,600,000 / 44100 gives 6000 ms.
        WavMetadata(
            channels = channels,
            sampleRate = sampleRate,
            bitDepth = bitDepth,
            durationMs = dataBytes / frameBytes * 1000L / sampleRate
        )
    }

    /**
     * readFully either fills the whole array or throws EOFException, so a truncated header fails
     * the read instead of returning partial bytes.
     */
    private fun bytes(raf: RandomAccessFile, count: Int): ByteArray = ByteArray(count).also { raf.readFully(it) }
}

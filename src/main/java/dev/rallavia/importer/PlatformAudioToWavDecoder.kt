package dev.rallavia.importer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Decodes any audio the platform can read (MP3, AAC, FLAC, ...) into 16-bit PCM WAV. */
object PlatformAudioToWavDecoder {
    private const val TIMEOUT_US = 10_000L

    fun decode(source: File, wav: File) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(source.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("No audio track in ${source.name}")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            RandomAccessFile(wav, "rw").use { out ->
                out.setLength(0)
                // The header is written last, once the data size is known.
                out.write(ByteArray(44))
                var dataBytes = 0L
                var inputDone = false
                val info = MediaCodec.BufferInfo()
                while (true) {
                    if (!inputDone) {
                        val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                            if (size < 0) {
                                decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    } else if (index >= 0) {
                        if (info.size > 0) {
                            val chunk = ByteArray(info.size)
                            decoder.getOutputBuffer(index)!!.apply { position(info.offset) }.get(chunk)
                            out.write(chunk)
                            dataBytes += chunk.size
                        }
                        decoder.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                require(dataBytes > 0) { "No audio decoded from ${source.name}" }
                out.seek(0)
                out.write(header(channels, sampleRate, dataBytes))
            }
        } catch (error: Throwable) {
            wav.delete()
            throw error
        } finally {
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }

    private fun header(channels: Int, sampleRate: Int, dataBytes: Long): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII)).putInt((36 + dataBytes).toInt())
            put("WAVEfmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            put("data".toByteArray(Charsets.US_ASCII)).putInt(dataBytes.toInt())
        }.array()
}

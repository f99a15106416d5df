/*
 * Lets Robolectric's MediaExtractor and MediaCodec shadows carry real MP3 audio, decoded by
 * JLayer. setDataSource reads the first MP3 frame header to register one MPEG audio track with
 * that frame's sample rate and channel count. installDecoder registers Mp3Codec under the MPEG
 * mime type, and a test calls it before any decoding starts. Mp3Codec gathers every byte the
 * extractor feeds it and, once an empty input buffer arrives, decodes the whole stream to 16-bit
 * little-endian PCM.
 */
package dev.rallavia.importer

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.Header
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The device's part that Robolectric leaves out: the platform's MP3 extractor and decoder (JLayer behind
 * MediaExtractor and MediaCodec), so PlatformAudioToWavDecoder runs as it does on a phone.
 */
@Implements(MediaExtractor::class)
class PlatformMp3Host : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val bytes = File(path).readBytes()
        // If the first frame cannot be read, readFrame either returns null or throws, and in both
        // cases no track is added for the file.
        runCatching { Bitstream(ByteArrayInputStream(bytes)).readFrame() }.getOrNull()?.let { header ->
            val channels = if (header.mode() == Header.SINGLE_CHANNEL) 1 else 2
            addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, header.frequency(), channels), bytes)
        }
        super.setDataSource(path)
    }

    /** Keeps what the extractor hands in and decodes it all at the end of the stream. */
    private class Mp3Codec : ShadowMediaCodec.CodecConfig.Codec {
        private val received = ByteArrayOutputStream()

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // A non-empty input only accumulates. Nothing is written to output until an empty
            // input arrives, which the codec treats as the end of the stream.
            if (input.hasRemaining()) {
                received.write(ByteArray(input.remaining()).also { input.get(it) })
                return
            }
            // A fresh Bitstream and Decoder over everything received means frames split across
            // input buffers are still decoded whole.
            val bitstream = Bitstream(ByteArrayInputStream(received.toByteArray()))
            val decoder = Decoder()
            output.order(ByteOrder.LITTLE_ENDIAN)
            while (true) {
                val header = bitstream.readFrame() ?: break
                val pcm = decoder.decodeFrame(header, bitstream) as SampleBuffer
                // bufferLength counts interleaved samples across all channels. The whole stream
                // goes into this one output buffer, so the decoded PCM must fit within its size.
                for (i in 0 until pcm.bufferLength) output.putShort(pcm.buffer[i])
                bitstream.closeFrame()
            }
            // The buffer is cleared so a later stream on the same codec starts from nothing.
            received.reset()
        }
    }

    companion object {
        /**
         * Input buffers are 64 KiB and the output buffer is 4 MiB, which at two bytes a sample
         * holds about 2.1 million samples of decoded audio.
         */
        fun installDecoder() =
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, ShadowMediaCodec.CodecConfig(64 * 1024, 4 * 1024 * 1024, Mp3Codec()))
    }
}

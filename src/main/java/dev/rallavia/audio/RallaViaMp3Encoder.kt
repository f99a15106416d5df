package dev.rallavia.audio

import dev.rallavia.debug.RallaViaDebugLog
import java.io.File

/**
 * Converts a WAV render into an MP3 file using the native rallavia_mp3 library.
 */
object RallaViaMp3Encoder {
    const val DEFAULT_BITRATE_KBPS = 192

    @Volatile
    private var loaded = false

    /**
     * Runs the load at most once, even when several exports start at the same time.
     */
    @Synchronized
    private fun ensureLoaded() {
        if (!loaded) {
            System.loadLibrary("rallavia_mp3")
            loaded = true
        }
    }

    fun encode(
        wavFile: File,
        mp3File: File,
        bitrateKbps: Int = DEFAULT_BITRATE_KBPS
    ): Result<File> = runCatching {
        // A WAV file must be larger than its 44-byte header to hold any samples.
        require(wavFile.isFile && wavFile.length() > 44L) { "The RallaVia WAV render is missing or invalid." }
        ensureLoaded()
        mp3File.parentFile?.mkdirs()
        // Removing old output first keeps the size check below from passing on a stale file.
        mp3File.delete()
        // Clamps to 96–320 kbps, so 64 becomes 96 and 400 becomes 320.
        val safeBitrate = bitrateKbps.coerceIn(96, 320)
        RallaViaDebugLog.action(
            "EXPORT",
            "MP3_ENCODE_START wav=${wavFile.name} bitrateKbps=$safeBitrate"
        )
        // The native encoder returns an error message, or a blank string on success.
        val error = nativeEncodeWavToMp3(
            wavPath = wavFile.absolutePath,
            mp3Path = mp3File.absolutePath,
            bitrateKbps = safeBitrate
        )
        if (error.isNotBlank()) {
            // Thrown inside runCatching, so callers receive a failed Result rather than an
            // exception.
            throw IllegalArgumentException(error)
        }
        require(mp3File.isFile && mp3File.length() > 0L) { "RallaVia did not create a valid MP3 file." }
        RallaViaDebugLog.io(
            "EXPORT",
            "MP3_ENCODE_FILE name=${mp3File.name} bytes=${mp3File.length()} bitrateKbps=$safeBitrate"
        )
        mp3File
    }

    private external fun nativeEncodeWavToMp3(
        wavPath: String,
        mp3Path: String,
        bitrateKbps: Int
    ): String
}

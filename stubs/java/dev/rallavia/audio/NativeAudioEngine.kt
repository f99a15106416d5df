package dev.rallavia.audio

import dev.rallavia.model.StereoRoute
import dev.rallavia.model.TrackEntity
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Stand-in for the native multitrack engine (the renderer and the audio device behind it). It
 * plays no sound. It keeps the transport clock the app reads: while playing the position advances
 * with wall time times the tempo, and a count-in is a pre-roll that ends at its target position
 * (negative before the song start). It also keeps the loaded and preloaded songs and the open
 * output, and it really renders rehearsal mixes offline from the tracks' PCM WAV files.
 * Every call is short and synchronized: MIDI, timecode and automation threads poll it.
 */
class NativeAudioEngine : Closeable {
    data class Diagnostics(
        val outputDeviceId: Int?,
        val outputChannelCount: Int,
        val loadedTracks: Int,
        val preloaded: Boolean,
        val lastError: String?,
    )

    private class Song(val tracks: List<TrackEntity>, val bpm: Double?, val beatsPerBar: Int, val durationMs: Long)

    private var active: Song? = null
    private var preloaded: Song? = null
    private var playing = false
    private var anchorPositionMs = 0L
    private var anchorNanos = System.nanoTime()
    private var tempo = 1f
    private var countInTargetMs: Long? = null
    private var outputDeviceId: Int? = null
    private var outputChannels = 2
    private var lastError: String? = null

    // The grid offset only places the generated click, which this stand-in does not sound.
    @Synchronized
    fun loadSong(tracks: List<TrackEntity>, bpm: Double?, beatsPerBar: Int, gridOffsetMs: Long): Boolean {
        active = open(tracks, bpm, beatsPerBar) ?: return false
        playing = false
        countInTargetMs = null
        anchor(0L)
        return true
    }

    @Synchronized
    fun preloadSong(tracks: List<TrackEntity>, bpm: Double?, beatsPerBar: Int, gridOffsetMs: Long): Boolean {
        preloaded = open(tracks, bpm, beatsPerBar) ?: return false
        return true
    }

    /** The preloaded song takes over from its start and keeps playing; master volume is unchanged here. */
    @Synchronized
    fun promotePreloaded(crossfadeMs: Int, masterVolume: Float): Boolean {
        active = preloaded ?: return false
        preloaded = null
        countInTargetMs = null
        anchor(0L)
        playing = true
        return true
    }

    @Synchronized
    fun prepareCountIn(startMs: Long, bars: Int): Boolean {
        val song = active ?: return false
        // Without a tempo there is no beat to count.
        val bpm = song.bpm?.takeIf { it > 0.0 } ?: return false
        if (bars <= 0) return false
        anchor(startMs - (bars * song.beatsPerBar * 60_000.0 / bpm).roundToLong())
        countInTargetMs = startMs
        return true
    }

    @Synchronized
    fun seekToMs(positionMs: Long) {
        countInTargetMs = null
        anchor(positionMs.coerceIn(0L, active?.durationMs ?: 0L))
    }

    @Synchronized
    fun play(): Boolean {
        if (active == null) return false
        if (!playing) {
            anchor(positionMs())
            playing = true
        }
        return true
    }

    @Synchronized
    fun pause() {
        anchor(positionMs())
        playing = false
    }

    @Synchronized
    fun stop() {
        playing = false
        countInTargetMs = null
        anchor(0L)
    }

    @Synchronized
    fun unload() {
        stop()
        active = null
        preloaded = null
    }

    override fun close() = unload()

    @Synchronized
    fun setTempoRatio(ratio: Float) {
        anchor(positionMs())
        tempo = ratio
    }

    /** Opens the output with 2, 4, 6 or 8 channels and returns the count opened; -1 is the default device. */
    @Synchronized
    fun setOutputDevice(deviceId: Int, channels: Int): Int {
        outputDeviceId = deviceId.takeIf { it >= 0 }
        outputChannels = (channels.coerceIn(2, 8) / 2) * 2
        return outputChannels
    }

    /** The tone itself is not sounded here; only whether the open output has the channel. */
    @Synchronized
    fun playTestTone(channel: Int): Boolean = channel in 0 until outputChannels

    @Synchronized
    fun isPlaying(): Boolean {
        positionMs()
        return playing
    }

    /** At the end of the song the transport stops and rewinds, as a stop does. */
    @Synchronized
    fun positionMs(): Long {
        if (!playing) return anchorPositionMs
        val position = anchorPositionMs + ((System.nanoTime() - anchorNanos) / 1_000_000.0 * tempo).toLong()
        if (position < (active?.durationMs ?: 0L)) return position
        stop()
        return 0L
    }

    @Synchronized
    fun countInRemainingMs(): Long {
        val remaining = (countInTargetMs ?: return 0L) - positionMs()
        if (remaining <= 0L) countInTargetMs = null
        return remaining
    }

    @Synchronized
    fun diagnostics() = Diagnostics(outputDeviceId, outputChannels, active?.tracks?.size ?: 0, preloaded != null, lastError)

    private fun anchor(positionMs: Long) {
        anchorPositionMs = positionMs
        anchorNanos = System.nanoTime()
    }

    private fun open(tracks: List<TrackEntity>, bpm: Double?, beatsPerBar: Int): Song? {
        val missing = tracks.firstOrNull { !File(it.filePath).isFile }
        lastError = if (tracks.isEmpty()) "The song has no tracks" else missing?.let { "Missing audio file: ${it.filePath}" }
        if (lastError != null) return null
        return Song(tracks, bpm, beatsPerBar.coerceAtLeast(1), tracks.maxOf { it.durationMs })
    }

    /**
     * Mixes the audible tracks (not muted; the soloed ones when any is soloed; only stemOnly when
     * given) into a 16-bit stereo WAV at the first track's rate, with each track's gain, pan and
     * route. Speed and transposition resample together, so a faster mix also sounds higher.
     * outputExport, loopPlayback and revision only tag the render kind; every kind renders once
     * through. Returns null on success, else the error text.
     */
    fun renderRehearsalMix(
        outputPath: String,
        tracks: List<TrackEntity>,
        stemOnly: String?,
        outputExport: Int,
        startFrame: Long,
        outputGain: Float,
        rehearsalPlaybackSpeed: Float,
        transposeSemitones: Int,
        normalizePeak: Boolean,
        loopPlayback: Boolean,
        revision: Int,
        stereoRoute: StereoRoute,
    ): String? = runCatching {
        val anySolo = tracks.any { it.solo }
        val audible = tracks.filter { (stemOnly == null || it.id == stemOnly) && !it.muted && (!anySolo || it.solo) }
        require(audible.isNotEmpty()) { "Nothing to render: no audible track." }
        val rate = PcmWavReader(File(audible.first().filePath)).use { it.sampleRate }
        val speed = rehearsalPlaybackSpeed.coerceIn(0.25f, 4f) * 2.0.pow(transposeSemitones / 12.0)
        val open = { audible.map { Voice(it, speed, rate, outputGain, stereoRoute) } }
        var scale = 1f
        if (normalizePeak) {
            var peak = 0f
            mix(open(), startFrame) { left, right -> peak = maxOf(peak, abs(left), abs(right)) }
            if (peak > 0f) scale = 0.98f / peak
        }
        val output = File(outputPath).apply { parentFile?.mkdirs() }
        var frames = 0L
        BufferedOutputStream(output.outputStream()).use { out ->
            out.write(ByteArray(44))
            mix(open(), startFrame) { left, right ->
                for (value in floatArrayOf(left, right)) {
                    val sample = (value * scale).coerceIn(-1f, 1f).times(32767f).roundToInt()
                    out.write(sample and 0xFF)
                    out.write(sample shr 8 and 0xFF)
                }
                frames++
            }
        }
        RandomAccessFile(output, "rw").use { it.write(wavHeader(rate, frames)) }
        null
    }.getOrElse { it.message ?: it.toString() }

    private fun mix(voices: List<Voice>, startFrame: Long, sink: (Float, Float) -> Unit) {
        try {
            val frame = FloatArray(2)
            var index = 0L
            while (voices.any { !it.done }) {
                frame.fill(0f)
                voices.forEach { it.mixInto(frame) }
                if (index++ >= startFrame) sink(frame[0], frame[1])
            }
        } finally {
            voices.forEach { it.close() }
        }
    }

    private fun wavHeader(rate: Int, frames: Long): ByteArray {
        val bytes = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        bytes.put("RIFF".toByteArray()).putInt((36 + frames * 4).toInt()).put("WAVEfmt ".toByteArray())
        bytes.putInt(16).putShort(1).putShort(2).putInt(rate).putInt(rate * 4).putShort(4).putShort(16)
        bytes.put("data".toByteArray()).putInt((frames * 4).toInt())
        return bytes.array()
    }

    /** One track read through a linear-interpolating resampler. */
    private class Voice(track: TrackEntity, speed: Double, outRate: Int, outputGain: Float, mixRoute: StereoRoute) : Closeable {
        private val reader = PcmWavReader(File(track.filePath))
        private val step = speed * reader.sampleRate / outRate
        private val gain = track.volume * outputGain
        private val route = if (mixRoute != StereoRoute.BOTH) mixRoute else StereoRoute.fromStorage(track.outputRoute)
        private val pan = track.pan.coerceIn(-1f, 1f)
        private var current = FloatArray(reader.channels)
        private var next = FloatArray(reader.channels)
        private var hasNext = false
        private var position = 0.0
        var done = !reader.read(current)
            private set

        init {
            if (!done) hasNext = reader.read(next)
        }

        fun mixInto(out: FloatArray) {
            if (done) return
            val t = position.toFloat()
            val left = sample(0, t)
            val right = sample(minOf(1, reader.channels - 1), t)
            when (route) {
                // Pan is a balance: the centre leaves both sides at full gain.
                StereoRoute.BOTH -> {
                    out[0] += left * gain * minOf(1f, 1f - pan)
                    out[1] += right * gain * minOf(1f, 1f + pan)
                }
                StereoRoute.LEFT -> out[0] += (left + right) / 2f * gain
                StereoRoute.RIGHT -> out[1] += (left + right) / 2f * gain
            }
            position += step
            while (position >= 1.0 && !done) {
                position -= 1.0
                if (!hasNext) {
                    done = true
                } else {
                    current = next.also { next = current }
                    hasNext = reader.read(next)
                }
            }
        }

        private fun sample(channel: Int, t: Float): Float =
            if (hasNext) current[channel] + (next[channel] - current[channel]) * t else current[channel]

        override fun close() = reader.close()
    }
}

/*
 * Tests the audio layer against an in-memory Room library and a real NativeAudioEngine. It covers
 * transport with sections, queueing and count-in; rehearsal-mix export to WAV and MP3;
 * output-device listing and selection; and the waveform peak cache. Stems are generated WAV files
 * holding one constant level, so every sample a mix or peak scan produces can be predicted from
 * level, gain and pan. Each test builds its own controller or exporter and closes it, and the
 * database is closed after each test.
 */
package dev.rallavia.audio

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioProfile
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.RallaViaDatabase
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import dev.rallavia.waveform.WaveformPeakCache
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh in-memory database for each test instance, closed in close().
     */
    private val db = Room.inMemoryDatabaseBuilder(context, RallaViaDatabase::class.java).build()
    private val repository = LibraryRepository(db)
    private val native = NativeAudioEngine()
    private val song = SongEntity("s1", "Tema", "Banda", 120.0, "A", "4/4", 4_000L, 0L, null, null, "")
    private val intro = SectionEntity("a", "s1", "Intro", 0L, 2_000L, 0, 0L, false)
    private val chorus = SectionEntity("b", "s1", "Coro", 2_000L, 4_000L, 1, 0L, false)

    @After
    fun close() = db.close()

    /** A mono 16-bit WAV holding one constant level, as a stem the mix can be checked against. */
    private fun wav(name: String, level: Float, ms: Long, rate: Int = 44_100): File {
        // The product is a Long because ms is a Long: 44100 * 4000 / 1000 gives 176400 frames for
        // the 4-second stem.
        val frames = (rate * ms / 1000).toInt()
        val bytes = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Builds the canonical 44-byte PCM header for mono 16-bit audio, so the byte rate is rate
        // * 2 and the block align is 2.
        bytes.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        // Every sample is the same value: 0.5 gives 16383 (16383.5 truncated) and 0.25 gives 8191.
        repeat(frames) { bytes.putShort((level * 32767).toInt().toShort()) }
        return File(context.cacheDir, name).apply { writeBytes(bytes.array()) }
    }

    private fun track(id: String, file: File, order: Int, pan: Float) = TrackEntity(
        id = id, songId = "s1", name = id, filePath = file.absolutePath, channels = 1, sampleRate = 44_100,
        bitDepth = 16, durationMs = 4_000L, sortOrder = order, pan = pan,
    )

    /**
     * Polls on the test thread for up to five seconds. Unlike the shared waitFor, it never steps
     * the main looper.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun loadedSongPlaysPausesSeeksQueuesAndCountsIn() = runBlocking {
        repository.saveImportedSong(song, listOf(track("drums", wav("d.wav", 0.5f, 4_000), 0, 0f)), listOf(intro, chorus))
        val audio = AudioEngineController(repository, native)
        // Right after loading, the first section by order is the current one.
        audio.loadSong("s1")
        val loaded = audio.state.value
        assertEquals(EngineState.READY, loaded.engineState)
        assertEquals(listOf(intro, chorus), loaded.sections)
        assertEquals(intro, loaded.currentSection)

        audio.play()
        waitFor { audio.state.value.positionMs > 200 }
        assertEquals(EngineState.PLAYING, audio.state.value.engineState)
        // Starting playback is expected to raise the stored play count to 1, so the test polls the
        // repository for it.
        waitFor { runBlocking { repository.getSong("s1")!!.playCount } == 1 }
        audio.pause()
        val paused = audio.state.value.positionMs
        // The 100 ms pause shows the position does not advance while paused.
        Thread.sleep(100)
        assertEquals(EngineState.PAUSED, audio.state.value.engineState)
        assertEquals(paused, audio.state.value.positionMs)

        // While paused, the jump is immediate rather than queued: the position lands on the chorus
        // start at 2000.
        audio.queueOrJumpSection(chorus)
        assertEquals(2_000L, audio.state.value.positionMs)
        assertEquals(chorus, audio.state.value.currentSection)

        // Queued while playing: at the intro's end the playhead goes back to the queued intro.
        audio.seekTo(1_700)
        audio.play()
        audio.queueOrJumpSection(intro)
        assertEquals("a", audio.state.value.queuedSectionId)
        waitFor { audio.state.value.queuedSectionId == null }
        assertEquals(intro, audio.state.value.currentSection)
        // A position below 1000 means the playhead went back to the intro start at the 2000
        // boundary instead of running on into the chorus.
        assertTrue(audio.state.value.positionMs < 1_000)

        audio.stop()
        assertEquals(0L, audio.state.value.positionMs)
        assertEquals(EngineState.READY, audio.state.value.engineState)
        // One 4/4 bar at 120 BPM is two seconds of pre-roll before the start.
        audio.countInBars = 1
        // Each state that play() publishes counts in: none reads as playback before the song starts.
        val published = java.util.Collections.synchronizedList(mutableListOf<PlayerState>())
        // Started Unconfined inside runBlocking, so it is already collecting before play() runs
        // and records the states that play() publishes.
        val collector = launch(Dispatchers.Unconfined) { audio.state.collect { published += it } }
        audio.play()
        collector.cancel()
        assertTrue(published.none { it.isPlaying && !it.isCountingIn })
        assertTrue(audio.state.value.isCountingIn)
        // The window allows up to 500 ms to pass between play() and this read.
        assertTrue(audio.state.value.positionMs in -2_000L..-1_500L)
        audio.close()
    }

    private fun stereoFrame(file: File, frame: Int): Pair<Int, Int> {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The mix is stereo 16-bit after a 44-byte header, so frame n's left sample is at 44 + 4n
        // and its right sample at 46 + 4n.
        return bytes.getShort(44 + frame * 4).toInt() to bytes.getShort(46 + frame * 4).toInt()
    }

    @Test
    fun rehearsalMixFollowsGainPanAndMute() {
        val exporter = RehearsalMixExporter(context, native)
        val left = track("left", wav("l.wav", 0.5f, 200), 0, -1f)
        // The hard-left and hard-right pans put each stem in one channel only, so each channel
        // shows a single track's level.
        val right = track("right", wav("r.wav", 0.25f, 200), 1, 1f)
        val mix = PlayerState(song = song, tracks = listOf(left, right))

        val full = exporter.export(mix, RehearsalMixFormat.WAV).getOrThrow()
        // 200 ms at 44100 Hz is 8820 frames of 4 bytes each, after the header.
        assertEquals(44L + 8_820 * 4, full.length())
        // Frame 100 lies well inside both stems: the left channel carries 0.5 (16383) and the
        // right carries 0.25 (8191).
        assertEquals(16_383 to 8_191, stereoFrame(full, 100))
        val muted = exporter.export(mix.copy(tracks = listOf(left, right.copy(muted = true))), RehearsalMixFormat.WAV)
        // Muting the right track drops its channel to 0 and leaves the left channel untouched.
        assertEquals(16_383 to 0, stereoFrame(muted.getOrThrow(), 100))
        val quieter = exporter.export(mix.copy(tracks = listOf(left.copy(volume = 0.5f), right)), RehearsalMixFormat.WAV)
        // Half volume on the left track gives 16383 * 0.5 truncated to 8191, now equal to the
        // right channel.
        assertEquals(8_191 to 8_191, stereoFrame(quieter.getOrThrow(), 100))
    }

    @Test
    fun mp3ExportStartsWithAnMpeg1Layer3Frame() {
        val tracks = listOf(track("left", wav("l.wav", 0.5f, 500), 0, 0f))
        val mp3 = RehearsalMixExporter(context, native).export(PlayerState(song = song, tracks = tracks), RehearsalMixFormat.MP3)
            .getOrThrow()
        assertEquals("mp3", mp3.extension)
        val header = mp3.readBytes().take(4).map { it.toInt() and 0xFF }
        // Frame sync, MPEG-1 Layer III, a valid bitrate index and 44.1 kHz.
        assertEquals(0xFF, header[0])
        // With the protection bit masked off, 0xFA holds the last three sync bits, version bits 11
        // (MPEG-1) and layer bits 01 (Layer III).
        assertEquals(0xFA, header[1] and 0xFE)
        // Excludes bitrate index 0 (free format) and 15 (invalid).
        assertTrue(header[2] shr 4 in 1..14)
        // Sampling-rate index 0 means 44.1 kHz for MPEG-1.
        assertEquals(0, header[2] shr 2 and 3)
    }

    /** An output as the host lists it; Robolectric's builder leaves the port id at 0, so it is set here. */
    private fun output(type: Int, id: Int, channelMask: Int): AudioDeviceInfo {
        // A single 16-bit, 48 kHz profile carrying only the given channel mask.
        val profile = AudioProfile(AudioFormat.ENCODING_PCM_16BIT, intArrayOf(48_000), intArrayOf(channelMask), intArrayOf(), 0)
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).setProfiles(listOf(profile)).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(device, "mPort"), "mHandle"), "mId", id)
        return device
    }

    @Test
    fun usbInterfaceIsListedAndSelectedWithItsEightChannels() {
        val manager = shadowOf(context.getSystemService(AudioManager::class.java))
        // The speaker exists before AudioDeviceManager is built. The USB device is added
        // afterwards with the notify flag set, and the main looper is idled so the change reaches
        // the manager. This covers both the initial listing and a later addition.
        manager.addOutputDevice(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1, AudioFormat.CHANNEL_OUT_STEREO), false)
        val devices = AudioDeviceManager(context)
        manager.addOutputDevice(output(AudioDeviceInfo.TYPE_USB_DEVICE, 2, AudioFormat.CHANNEL_OUT_7POINT1_SURROUND), true)
        shadowOf(Looper.getMainLooper()).idle()
        val usb = devices.outputs.value.single { it.isUsb }
        // Ids 1 and 2 are the port ids set by reflection in output().
        assertEquals(listOf(1, 2), devices.outputs.value.map { it.id })
        // The USB output's 7.1 channel mask yields eight channels.
        assertEquals(8, usb.preferredRallaViaChannels)

        val audio = AudioEngineController(repository, native)
        audio.setOutputDevice(usb.id, usb.preferredRallaViaChannels)
        assertEquals(8, audio.state.value.outputChannelCount)
        // The native engine's diagnostics show the selection reached it by device id.
        assertEquals(2, native.diagnostics().outputDeviceId)
        audio.close()
        devices.close()
    }

    @Test
    fun waveformPeaksAreCachedUntilATrackChanges() {
        val songDir = File(context.filesDir, "library/s1")
        val stem = File(songDir, "files/bass.wav").apply { parentFile!!.mkdirs() }
        wav("w.wav", 0.5f, 200).copyTo(stem, overwrite = true)
        // The stem is 200 ms of constant 0.5, so even the last bucket peaks at 0.5.
        val first = WaveformPeakCache.loadOrGenerate(songDir)
        assertEquals(200L, first.durationMs)
        assertEquals(0.5f, first.max[first.bucketCount - 1], 0.001f)
        // The new stem is longer and negative, so a stale result from the first scan would fail
        // both checks below.
        wav("w.wav", -0.25f, 400).copyTo(stem, overwrite = true)
        val second = WaveformPeakCache.loadOrGenerate(songDir)
        assertEquals(400L, second.durationMs)
        assertEquals(-0.25f, second.min[0], 0.001f)
    }
}

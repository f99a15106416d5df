/*
 * Runs the app's remote-control host and client, both taken from the same application object,
 * against each other over a loopback socket. The first test imports a one-track song and starts
 * the host with control enabled. It then pairs the client with the host's code, drives play/pause
 * and a track mute, and reconnects through the stored trusted host. The second test pairs with a
 * code that cannot match and expects an error with no authorized client. Both tests poll the
 * shared state flows through await instead of waiting on callbacks.
 */
package dev.rallavia.remote

import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own host and client talking over loopback on the host's port. */
@RunWith(RobolectricTestRunner::class)
class RemoteLoopbackTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()
    private val host = app.remoteHost
    private val client = app.remoteClient
    private val audio = app.audio

    /**
     * This is a getter rather than a stored value, so the port is read at each use, after
     * host.start() has run.
     */
    private val endpoint get() = "127.0.0.1:${host.state.value.port}"

    @Test
    fun pairedClientDrivesPlayPauseAndTrackMuteThenReconnectsWithItsToken() = runBlocking {
        // Four seconds of 8 kHz mono 16-bit audio matches the TrackEntity's channels, sampleRate,
        // bitDepth and durationMs of 4000 given below.
        val stem = File(app.filesDir, "drums.wav").apply { writeBytes(silentWav(seconds = 4)) }
        app.repository.saveImportedSong(
            SongEntity("s1", "Canción", "Banda", 120.0, "C", "4/4", 4000, 0, null, null, ""),
            listOf(TrackEntity("t1", "s1", "Drums", stem.path, channels = 1, sampleRate = 8000, bitDepth = 16, durationMs = 4000, sortOrder = 0)),
            emptyList(),
        )
        audio.loadSong("s1")
        assertTrue(host.start())
        host.setControlEnabled(true)

        client.connect(endpoint, host.state.value.pairingCode).getOrThrow()
        // Commands are sent only after the client has seen control as available and a mixer
        // catalog listing the single track.
        await { client.state.value.controlAvailable && client.state.value.mixerCatalog?.tracks?.size == 1 }
        client.playPause().getOrThrow()
        await { audio.state.value.isPlaying }
        client.setTrackMute("t1", true).getOrThrow()
        await { audio.state.value.tracks.single().muted }

        // The trusted-host entry appears asynchronously after pairing, so the test waits for it
        // before taking the single entry.
        await { client.trustedHosts().isNotEmpty() }
        val trusted = client.trustedHosts().single()
        client.disconnect()
        client.reconnectTrusted(trusted)
        await { client.state.value.connected }
        // Reconnecting with the saved entry still leaves exactly one authorized client, not a
        // second one.
        assertEquals(1, host.state.value.authorizedClients.size)
    }

    @Test
    fun wrongPairingCodeIsRefused() {
        assertTrue(host.start())
        // Codes run from 100000, so this one never matches.
        client.connect(endpoint, "000000").getOrThrow()
        await { client.state.value.status == RemoteClientStatus.ERROR }
        assertEquals("Enter the pairing code shown on the RallaVia host.", client.state.value.lastError)
        assertTrue(host.state.value.authorizedClients.isEmpty())
    }

    private fun silentWav(seconds: Int): ByteArray {
        // Data size is seconds × 8000 samples × 2 bytes: for 4 seconds that is 64000 bytes, so the
        // buffer is 64044 with the 44-byte header. The header holds RIFF size 36 + data, fmt size
        // 16, PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16
        // bits. The data bytes stay zero from allocate, which is silence.
        val bytes = seconds * 8000 * 2
        return ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(bytes).array()
    }

    /**
     * Polls every 20 ms and fails with IllegalStateException "timed out" after 5 seconds. The
     * condition runs on the test thread, so it should only read state.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}

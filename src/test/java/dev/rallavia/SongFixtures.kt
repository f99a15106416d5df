package dev.rallavia

import android.os.Looper
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** A song as an import leaves it: one silent WAV stem under library/<id>/files and the "Full Song" section. */
fun RallaViaApplication.addTestSong(title: String, durationMs: Long = 4_000L): SongEntity = runBlocking {
    val id = UUID.randomUUID().toString()
    val frames = (durationMs * 8).toInt()
    val wav = File(filesDir, "library/$id/files/stem.wav").apply { parentFile!!.mkdirs() }
    wav.writeBytes(
        ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46464952).putInt(36 + frames * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .putInt(0x61746164).putInt(frames * 2).array()
    )
    val song = SongEntity(id, title, "Artista", 120.0, null, "4/4", durationMs, 0L, null, null, "")
    repository.saveImportedSong(
        song,
        listOf(TrackEntity(songId = id, name = "Stem", filePath = wav.path, channels = 1, sampleRate = 8_000, bitDepth = 16, durationMs = durationMs, sortOrder = 0)),
        listOf(SectionEntity(UUID.randomUUID().toString(), id, "Full Song", 0L, durationMs, 0, 0L, false)),
    )
    song
}

/** A guide pack's spoken cue: 50 ms of silence, then 100 ms at 8000, mono 44.1 kHz (the analyzer trims and resamples it). */
fun guideCueWav(): ByteArray {
    val pcm = ShortArray(6615) { if (it < 2205) 0 else 8000 }
    return ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46464952).putInt(36 + pcm.size * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
        .putShort(1).putShort(1).putInt(44_100).putInt(88_200).putShort(2).putShort(16)
        .putInt(0x61746164).putInt(pcm.size * 2).apply { pcm.forEach { putShort(it) } }.array()
}

/** Settings live in one DataStore for the whole test JVM, so each test states the ones it relies on. */
fun RallaViaApplication.resetSettings(quickSetupDone: Boolean = true) = onIo {
    settings.setQuickSetupDone(quickSetupDone)
    settings.setPerformanceLock(false)
    settings.setCountInBars(1)
    // no test reaches the real metadata services: lookups go to a closed loopback port
    settings.setMetadataServiceBaseUrl("http://127.0.0.1:9")
}

/**
 * Settings work off the main thread while the main looper keeps running: the app's collectors read
 * the DataStore on the main thread, so blocking it on a DataStore call can deadlock.
 */
fun <T> RallaViaApplication.onIo(block: suspend RallaViaApplication.() -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor { result.isCompleted }
    return runBlocking { result.await() }
}

/**
 * Runs the main looper, its clock in step with real time, until [done]: the view model's work hops
 * through IO threads and waits on the main looper's clock.
 */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(50)
    }
    error("condition not reached")
}

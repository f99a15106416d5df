/*
 * Tests pad import, playback and removal through the padLibrary, pads and padImporter of
 * RallaViaApplication, with WAV documents served from a cache folder by
 * LocalFolderDocumentsProvider. One test imports a pad recorded in C and plays it in E, then
 * checks that a pitched copy appears in the pad's cache folder. It then stops all voices, removes
 * the pad, and checks that its audio, cache and slot are gone. The other test checks that a
 * 61-second pad is refused and nothing is written.
 */
package dev.rallavia.pad

import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.stubs.LocalFolderDocumentsProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's pad stack, fed documents by the stand-in picker folder. */
@RunWith(RobolectricTestRunner::class)
class PadStackTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()
    private val library = app.padLibrary
    private val pads = app.pads
    private val importer = app.padImporter
    private val folder = File(app.cacheDir, "picker").apply { mkdirs() }

    init {
        // The provider serves the same folder under the authority that pickedWav builds its Uris
        // with.
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java)
            .create(LocalFolderDocumentsProvider.providerInfo("dev.rallavia.test.documents", folder))
    }

    @Test
    fun importedPadPlaysInAnotherKeyStopsAndIsRemovedWithItsCache() = runBlocking {
        // Declaring the source key as C makes playing in E a shift from C to E, so cache files are
        // expected to start with "C-to-E-".
        val slot = importer.import(pickedWav("warm.wav", seconds = 1), sourceKey = PadKey.C).getOrThrow()

        pads.trigger(slot.id, PadKey.E)
        // The voice starts asynchronously, so the count is polled.
        await { pads.state.value.activeVoices == 1 }
        assertEquals(PadKey.E, pads.state.value.selectedKeyByPadId[slot.id])
        assertTrue(slot.id in pads.state.value.slotByPadId)
        val family = File(app.filesDir, "pads/pitch-cache-v1/${slot.id}")
        assertTrue(family.list()!!.any { it.startsWith("C-to-E-") })

        pads.stopAll()
        // stopAll takes effect at once, as the immediate assertion requires.
        assertEquals(0, pads.state.value.activeVoices)

        importer.remove(slot.id)
        assertTrue(library.snapshot().slots.isEmpty())
        assertFalse(File(slot.filePath).exists())
        // Removing the pad must also delete its pitch-cache folder.
        assertFalse(family.exists())
        // The slot map updates later, so it is polled rather than checked at once.
        await { pads.state.value.slotByPadId.isEmpty() }
    }

    @Test
    fun padLongerThanSixtySecondsIsRefusedAndLeavesNoFiles() = runBlocking {
        // 61 seconds is one over the 60-second limit named in the message.
        val result = importer.import(pickedWav("long.wav", seconds = 61))
        assertEquals("Pads must be 60 seconds or shorter.", result.exceptionOrNull()?.message)
        assertTrue(library.snapshot().slots.isEmpty())
        // The audio folder must exist yet be empty; list()!! throws if it is missing.
        assertTrue(File(app.filesDir, "pads/audio").list()!!.isEmpty())
    }

    /** Mono 16-bit silence at 8 kHz, picked as a document. */
    private fun pickedWav(name: String, seconds: Int): android.net.Uri {
        // Data size is seconds × 8000 samples × 2 bytes; for 61 s that gives 976_000 bytes, left
        // zero by allocate.
        val bytes = seconds * 8000 * 2
        // Header fields: PCM format 1, one channel, 8000 Hz, byte rate 16000, block align 2, 16
        // bits per sample.
        val wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(bytes)
        File(folder, name).writeBytes(wav.array())
        return DocumentsContract.buildDocumentUri("dev.rallavia.test.documents", "root/$name")
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 5 seconds.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/*
 * Checks that a guide pack installed from a zip feeds GuideCueAnalyzer, and that
 * NativeGuideReanalyzer renders one cue per section into a WAV. It also checks that a zip with no
 * per-language WAV samples is refused. The first test builds an in-memory Room library, installs
 * the pack through GuidePackManager and saves a two-section song through LibraryRepository. It
 * then reanalyzes that song for "es" and reads the rendered file back as samples.
 */
package dev.rallavia.guide

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.RallaViaDatabase
import dev.rallavia.guideCueWav
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeGuideReanalyzerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries lets the runBlocking bodies reach Room from the test thread; without
     * it, Room refuses queries on the main thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, RallaViaDatabase::class.java).allowMainThreadQueries().build()
    private val repository = LibraryRepository(db)
    private val packs = GuidePackManager(context)

    @Test
    fun installedPackRendersCuesAtTheSectionStarts() = runBlocking {
        packs.installZip(zip("es/verso.wav" to guideCueWav(), "es/coro.wav" to guideCueWav(), "LEEME.txt" to ByteArray(3)))
        assertEquals(2, GuideCueAnalyzer.prepare(packs.listSamples()))
        // The 2000 ms song is split at 1000 ms, with "Verso 1" from 0 and "Coro" from 1000, so
        // cues are expected at 0 and 1000 ms.
        repository.saveImportedSong(
            SongEntity("g1", "Canción", "", 90.0, null, "4/4", 2000, 0, null, null, ""),
            emptyList(),
            listOf(
                SectionEntity("a", "g1", "Verso 1", 0, 1000, 0, 0, false),
                SectionEntity("b", "g1", "Coro", 1000, 2000, 1, 0, false)
            )
        )
        // The progress lambda is left empty because this test ignores whatever it reports.
        val result = NativeGuideReanalyzer(context, repository, packs).reanalyze("g1", "es") {}
        assertEquals(2, result.cues)
        val guide = GuideCueAnalyzer.readWav(result.file)
        // 96_000 samples for a 2000 ms song is 48 per millisecond, so the Coro cue at 1000 ms
        // begins at index 48_000.
        assertEquals(96_000, guide.size)
        // Each cue starts right at its section, with its leading silence trimmed away.
        assertNotEquals(0, guide[0].toInt())
        // The sample just before the second cue must be silent, so the first cue does not run into
        // the second.
        assertEquals(0, guide[47_999].toInt())
        assertNotEquals(0, guide[48_000].toInt())
    }

    @Test
    fun packWithoutSamplesIsRefused() = runBlocking {
        // installZip throws on a pack with no samples; runCatching keeps the exception so its
        // message can be compared.
        val error = runCatching { packs.installZip(zip("notas.txt" to ByteArray(3))) }.exceptionOrNull()
        assertEquals("El paquete de guía no contiene muestras de voz (.wav por idioma).", error?.message)
        // The refused pack must leave no samples installed.
        assertEquals(emptyList<GuidePackManager.GuideSample>(), packs.listSamples())
    }


    /**
     * Each call writes a new cache file named by System.nanoTime, so calls within one run do not
     * overwrite each other, and returns a file Uri that installZip can open.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): Uri {
        val file = File(context.cacheDir, "pack-${System.nanoTime()}.zip")
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) }
        }
        return Uri.fromFile(file)
    }
}

/*
 * Exports a two-track song with one section and a sidecar JSON file to a stagepack in @Before,
 * then checks import and refusal against an in-memory Room database. An import must create a new
 * song with fresh song, track and section ids. It must keep the metadata, pan, track order and
 * file bytes, and rewrite the sidecar to the new section id. rewritePack copies the exported zip
 * entry by entry, optionally changing bytes or adding an extra first entry. It builds one tampered
 * pack and one with a path climbing out of its folder, and both must fail without adding a song.
 */
package dev.rallavia.stagepack

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.RallaViaDatabase
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StagePackManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Room otherwise refuses queries on the main thread, which is where the Robolectric test body
     * and its runBlocking calls run.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, RallaViaDatabase::class.java).allowMainThreadQueries().build()
    private val repository = LibraryRepository(db)
    private val manager = StagePackManager(context, repository)
    private val pack = File(context.cacheDir, "song.stagepack")

    @Before
    fun exportASong() = runBlocking {
        val dir = File(context.filesDir, "library/s1/files").apply { mkdirs() }
        // The stems get different lengths and byte patterns (index, and index × 7 truncated to a
        // byte), so their contents can be told apart. Drums is compared after import, and bass is
        // the file the tampering test alters.
        val drums = File(dir, "drums.wav").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val bass = File(dir, "bass.wav").apply { writeBytes(ByteArray(2000) { (it * 7).toByte() }) }
        // The sidecar refers to the section by its id sec1, and import is expected to rewrite it
        // to the section's new id.
        File(dir, "cues.json").writeText("""{"section":"sec1"}""")
        repository.saveImportedSong(
            SongEntity("s1", "Mi Canción", "Banda", 120.0, "C", "4/4", 5000, 0, null, null, ""),
            listOf(
                TrackEntity("t1", "s1", "Drums", drums.path, channels = 2, sampleRate = 48000, bitDepth = 16, durationMs = 5000, sortOrder = 0, pan = -0.5f),
                TrackEntity("t2", "s1", "Bass", bass.path, channels = 2, sampleRate = 48000, bitDepth = 16, durationMs = 5000, sortOrder = 1)
            ),
            listOf(SectionEntity("sec1", "s1", "Intro", 0, 2000, 0, 0xFF5B8CFFL, false))
        )
        manager.exportSong("s1", Uri.fromFile(pack)).getOrThrow()
        // An explicit Unit makes runBlocking return Unit instead of the export result, because
        // JUnit needs a void @Before method.
        Unit
    }

    @Test
    fun exportedPackImportsAsANewSongWithTheSameContent() = runBlocking {
        val result = manager.importPack(Uri.fromFile(pack)).getOrThrow()
        val bundle = repository.getSongBundle(result.importedSongId)!!
        // The pack is imported next to the original s1, so the new song must get its own id.
        assertNotEquals("s1", bundle.song.id)
        assertEquals(120.0, bundle.song.bpm!!, 0.0)
        assertEquals(listOf("Drums", "Bass"), bundle.tracks.map { it.name })
        assertEquals(-0.5f, bundle.tracks[0].pan)
        assertTrue(bundle.tracks.none { it.id == "t1" || it.id == "t2" })
        // Both byte arrays are turned into lists because assertEquals compares arrays by
        // reference.
        assertEquals(File(context.filesDir, "library/s1/files/drums.wav").readBytes().toList(), File(bundle.tracks[0].filePath).readBytes().toList())
        val section = bundle.sections.single()
        assertEquals("Intro" to 2000L, section.name to section.endMs)
        assertNotEquals("sec1", section.id)
        // Sidecar JSON follows the new ids.
        assertEquals("""{"section":"${section.id}"}""", File(bundle.tracks[0].filePath).resolveSibling("cues.json").readText().replace(Regex("\\s"), ""))
        // There are three files: drums.wav, bass.wav and cues.json.
        assertEquals(3, result.files)
    }

    @Test
    fun packWithAChangedFileOrAClimbingPathIsRefused() = runBlocking {
        // Overwriting byte 10 of bass.wav keeps its size but changes its content, and the import
        // must report this through its integrity check.
        val tampered = rewritePack { name, bytes -> if (name.endsWith("bass.wav")) bytes.also { it[10] = 99 } else bytes }
        val error = manager.importPack(Uri.fromFile(tampered)).exceptionOrNull()
        // The error message doubles as the assertion message, so a different failure shows its own
        // text.
        assertTrue(error?.message, error?.message!!.startsWith("StagePack integrity check failed"))

        // The extra entry "../escaped.txt" is written before all the copied entries.
        val climbing = rewritePack(extra = "../escaped.txt") { _, bytes -> bytes }
        assertEquals("Unsafe StagePack entry path.", manager.importPack(Uri.fromFile(climbing)).exceptionOrNull()?.message)
        // The file named by the climbing entry must not appear in cacheDir.
        assertTrue(!File(context.cacheDir, "escaped.txt").exists())
        // Both refused imports leave only the exported original song.
        assertEquals(1, repository.snapshot().songs.size)
    }

    /**
     * Each copy gets a nanoTime name so two rewrites in one test do not collide. Entries are
     * recreated from their names only, and the optional extra entry holds one byte of value 1.
     */
    private fun rewritePack(extra: String? = null, change: (String, ByteArray) -> ByteArray): File {
        val out = File(context.cacheDir, "changed-${System.nanoTime()}.stagepack")
        ZipFile(pack).use { zip ->
            ZipOutputStream(out.outputStream()).use { target ->
                extra?.let { target.putNextEntry(ZipEntry(it)); target.write(1) }
                zip.entries().asSequence().forEach { entry ->
                    target.putNextEntry(ZipEntry(entry.name))
                    target.write(change(entry.name, zip.getInputStream(entry).readBytes()))
                }
            }
        }
        return out
    }
}

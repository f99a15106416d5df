/*
 * Runs MetadataAwareSongImporter through ImportRig on zip, folder-tree and file-list inputs, then
 * checks the resulting songs, tracks, sections and files. Each test writes WAV or MP3 bytes into
 * the rig's picker folder, imports them by document or tree Uri, and reads the results back
 * through the repository. Tests whose import succeeds wait for background enrichment, so that work
 * does not run past the test. tearDown closes the rig, which restores the shared settings and
 * closes the database.
 */
package dev.rallavia.importer

import dev.rallavia.audio.RallaViaMp3Encoder
import dev.rallavia.importer.ImportRig.Companion.wav
import dev.rallavia.importer.ImportRig.Companion.zip
import dev.rallavia.model.TrackType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SongImporterTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own rig and
     * in-memory database.
     */
    private val rig = ImportRig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun zipOfStemsBecomesASongWithClickGridAndPlaceholderSection() = runBlocking {
        // With online lookup off, only local analysis runs in the background.
        rig.settings.setMetadataOnlineLookupEnabled(false)
        // The clicks are 500 ms apart, starting at 100 ms: 60000 / 500 gives the 120 BPM and the
        // 100 ms grid offset expected below.
        rig.put("Himno.zip", zip("stems/Click.wav" to wav(4.0, clickEveryMs = 500, firstClickMs = 100), "stems/Bass.wav" to wav(4.0, 110.0)))
        val stages = mutableListOf<ImportStage>()

        // Every progress stage is recorded so the test can check that the last one reported is
        // COMPLETE.
        val result = rig.importer.importZip(rig.document("Himno.zip")) { stages += it.stage }

        assertEquals(ImportStage.COMPLETE, stages.last())
        assertEquals("Himno", result.title)
        assertEquals(2, result.tracksDetected)
        assertTrue(result.clickDetected)
        assertEquals(120.0, result.bpm!!, 0.1)
        assertEquals(100.0, result.gridOffsetMs.toDouble(), 2.0)
        val bundle = rig.repository.getSongBundle(result.songId)!!
        val songFiles = File(rig.context.filesDir, "library/${result.songId}/files").canonicalPath
        // Each track file must be copied under library/<songId>/files. Both sides use
        // canonicalPath so the prefix check compares resolved paths.
        assertTrue(bundle.tracks.all { File(it.filePath).canonicalPath.startsWith(songFiles) && File(it.filePath).isFile })
        // The expected order is BASS before CLICK, even though the zip lists Click first.
        assertEquals(listOf(TrackType.BASS.name, TrackType.CLICK.name), bundle.tracks.map { it.type })
        val section = bundle.sections.single()
        // The input carries no sections, so a single "Full Song" section is expected to span the
        // song's whole duration.
        assertEquals(listOf("Full Song", 0L, bundle.song.durationMs), listOf(section.name, section.startMs, section.endMs))
        // Local analysis fills the key in the background; the song's pitched stem gives it one.
        rig.awaitEnrichment(result.songId)
        assertNotNull(rig.repository.getSong(result.songId)!!.musicalKey)
    }

    @Test
    fun folderTreeImportsEveryStemAndNamesArtistAndTitle() = runBlocking {
        // The folder name "Coro Abierto - Santo" gives the artist and title, and the stem in the
        // nested "sub" folder must be imported too.
        rig.put("Coro Abierto - Santo/Guia.wav", wav(1.0, 220.0))
        rig.put("Coro Abierto - Santo/sub/Keys.wav", wav(1.0, 330.0))

        val result = rig.importer.importFolder(rig.tree("Coro Abierto - Santo"))

        assertEquals("Coro Abierto" to "Santo", result.artist to result.title)
        assertEquals(2, result.tracksDetected)
        assertTrue(result.guideDetected)
        assertFalse(result.clickDetected)
        rig.awaitEnrichment(result.songId)
    }

    @Test
    @Config(shadows = [PlatformMp3Host::class])
    fun pickedWavAndMp3FilesBecomeOneSongWithTheMp3DecodedToWav() = runBlocking {
        // The extractor shadow comes from @Config, but the MPEG decoder must be registered
        // separately before the import runs.
        PlatformMp3Host.installDecoder()
        rig.put("Keys.wav", wav(2.0, 330.0))
        val source = File(rig.context.cacheDir, "guide-source.wav").apply { writeBytes(wav(2.0, 220.0)) }
        // getOrThrow fails the test at once if the MP3 cannot be encoded from the 2 s tone.
        RallaViaMp3Encoder.encode(source, File(rig.folder, "Guide.mp3")).getOrThrow()

        val result = rig.importer.importFiles(listOf(rig.document("Keys.wav"), rig.document("Guide.mp3")))

        assertEquals(2, result.tracksDetected)
        assertTrue(result.guideDetected)
        val guide = rig.repository.getSongBundle(result.songId)!!.tracks.single { it.type == TrackType.GUIDE.name }
        val decoded = WavMetadataReader.read(File(guide.filePath))
        assertEquals("wav", File(guide.filePath).extension)
        // The decoded guide must be within 150 ms of the 2 s source.
        assertEquals(2000.0, decoded.durationMs.toDouble(), 150.0)
        rig.awaitEnrichment(result.songId)
    }

    @Test
    fun inputsWithoutReadableAudioAreRefusedAndLeaveNothingBehind() = runBlocking {
        // The file has an .mp3 name but its bytes are plain text.
        rig.put("fake.mp3", "not audio at all".toByteArray())
        rig.put("notes.zip", zip("notes.txt" to "letra".toByteArray()))

        val fake = runCatching { rig.importer.importFiles(listOf(rig.document("fake.mp3"))) }.exceptionOrNull()
        val empty = runCatching { rig.importer.importZip(rig.document("notes.zip")) }.exceptionOrNull()

        // Each refusal is an IllegalArgumentException whose message names the offending input.
        assertTrue(fake is IllegalArgumentException && fake.message!!.contains("fake.mp3"))
        assertTrue(empty is IllegalArgumentException && empty.message!!.contains("notes.zip"))
        // After both failures the library folder is missing or empty.
        assertTrue(File(rig.context.filesDir, "library").list().isNullOrEmpty())
    }
}

/*
 * Checks that online metadata lookup against MetadataStubServer fills in an artist only when the
 * import left it empty. A tab-separated catalogue with one entry, plus its artwork file, is
 * written before the server starts. The test points the rig's settings at the server and turns
 * local analysis off. It then imports two zips whose names differ only by an artist prefix and
 * waits for both enrichments.
 */
package dev.rallavia.metadata

import dev.rallavia.importer.ImportRig
import dev.rallavia.importer.ImportRig.Companion.wav
import dev.rallavia.importer.ImportRig.Companion.zip
import dev.rallavia.stubs.MetadataStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SongMetadataEnricherTest {
    private val rig = ImportRig()
    /**
     * The catalogue has a header row and a single row; its artwork column names a file under
     * artwork/ next to it.
     */
    private val catalogue = File(rig.context.cacheDir, "stub/catalogue.tsv").apply {
        parentFile!!.mkdirs()
        writeText("title\tartist\talbum\tgenre\tdurationMs\tartwork\nHimno de Prueba\tCoro Prueba\tEnsayos\tCristiana\t2000\tcover.png\n")
        File(parentFile, "artwork/cover.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0)) }
    }
    /**
     * Each test instance starts its own server, and tearDown closes it after the rig.
     */
    private val server = MetadataStubServer.start(catalogue)

    @After
    fun tearDown() {
        rig.close()
        server.close()
    }

    @Test
    fun onlineLookupFillsTheArtistOnlyWhereItWasLeftEmpty() = runBlocking {
        rig.settings.setMetadataServiceBaseUrl(server.baseUrl)
        // With local analysis off, only the online lookup can change these songs.
        rig.settings.setMetadataLocalAnalysisEnabled(false)
        rig.put("Himno de Prueba.zip", zip("Click.wav" to wav(2.0, clickEveryMs = 500)))
        rig.put("Otra Banda - Himno de Prueba.zip", zip("Click.wav" to wav(2.0, clickEveryMs = 500)))

        // A file name without " - " gives no artist, so the lookup is free to fill one in.
        val unnamed = rig.importer.importZip(rig.document("Himno de Prueba.zip"))
        val named = rig.importer.importZip(rig.document("Otra Banda - Himno de Prueba.zip"))
        rig.awaitEnrichment(unnamed.songId)
        rig.awaitEnrichment(named.songId)

        val filled = rig.repository.getSong(unnamed.songId)!!
        assertEquals("Coro Prueba" to "Himno de Prueba", filled.artist to filled.title)
        // The artwork must be copied into this song's own files folder, not left pointing at the
        // server's copy.
        assertTrue(File(filled.artworkPath!!).let { it.isFile && it.path.contains("library/${unnamed.songId}/files/") })
        // The song named with an artist keeps "Otra Banda" rather than the catalogue's "Coro
        // Prueba".
        assertEquals("Otra Banda", rig.repository.getSong(named.songId)!!.artist)
    }
}

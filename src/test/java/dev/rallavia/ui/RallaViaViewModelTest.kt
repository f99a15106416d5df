/*
 * Tests RallaViaViewModel against the real application. It covers metadata validation on save, the
 * import state moving from running to a result or an error, and section moves reaching both the
 * database and the player. The view model writes in the background, so every check polls the
 * stored row or a state flow with waitFor.
 */
package dev.rallavia.ui

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.RallaViaApplication
import dev.rallavia.addTestSong
import dev.rallavia.automation.loadShowSong
import dev.rallavia.importer.ImportRig
import dev.rallavia.onIo
import dev.rallavia.resetSettings
import dev.rallavia.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RallaViaViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()
    /**
     * resetSettings runs right after the view model is built, once for each test instance.
     */
    private val vm = RallaViaViewModel(app).also { app.resetSettings() }

    /**
     * Reads the row fresh on every call, and !! fails the test if the song is gone.
     */
    private fun stored(id: String) = runBlocking { app.repository.getSong(id)!! }

    @Test
    fun metadataIsValidatedBeforeItIsStored() {
        val song = app.addTestSong("Antes")
        // The title is trimmed and the comma decimal "120,5" is read as 120.5. The offset input
        // "75000" is stored as 60000.
        vm.saveSongMetadata(song.id, " Después ", "Banda", "120,5", "Am", "7/8", "75000", "intro larga")
        waitFor { stored(song.id).title == "Después" }
        with(stored(song.id)) {
            assertEquals(120.5, bpm!!, 0.0)
            assertEquals("Am", musicalKey)
            assertEquals("7/8", timeSignature)
            assertEquals(60_000L, gridOffsetMs)
        }
        // Out-of-range BPM is dropped, a bad signature becomes 4/4 and a bad offset keeps the stored one
        vm.saveSongMetadata(song.id, "Después", "Banda", "401", "", "0/4", "abc", "")
        // The test waits on the signature, because this save is certain to change it from 7/8 to
        // 4/4.
        waitFor { stored(song.id).timeSignature == "4/4" }
        with(stored(song.id)) {
            assertNull(bpm)
            assertNull(musicalKey)
            assertEquals(60_000L, gridOffsetMs)
        }
    }

    @Test
    fun importGoesFromRunningToResultOrError() {
        // Online lookup and local analysis are turned off for the import and switched back on at
        // the end, because the settings live in the shared app.
        app.onIo {
            settings.setMetadataOnlineLookupEnabled(false)
            settings.setMetadataLocalAnalysisEnabled(false)
        }
        // This zip holds only a text file and no audio, and its import is expected to end with an
        // error.
        val empty = File(app.cacheDir, "empty.zip").apply { writeBytes(ImportRig.zip("notas.txt" to "hola".toByteArray())) }
        vm.importZip(Uri.fromFile(empty))
        // running is already true when importZip returns, before the background work ends.
        assertTrue(vm.importState.value.running)
        waitFor { !vm.importState.value.running }
        assertNotNull(vm.importState.value.error)
        vm.dismissImportState()
        // Dismissing resets the state to a default ImportUiState.
        assertEquals(RallaViaViewModel.ImportUiState(), vm.importState.value)

        val stems = File(app.cacheDir, "stems.zip").apply { writeBytes(ImportRig.zip("Bajo.wav" to ImportRig.wav(1.0, 110.0))) }
        vm.importZip(Uri.fromFile(stems))
        waitFor { !vm.importState.value.running }
        val result = vm.importState.value.result!!
        assertNull(vm.importState.value.error)
        assertEquals(result.title, stored(result.songId).title)
        app.onIo {
            settings.setMetadataOnlineLookupEnabled(true)
            settings.setMetadataLocalAnalysisEnabled(true)
        }
    }

    @Test
    fun aSectionEditAfterAMoveReachesTheDatabaseAndThePlayer() {
        val intro = app.loadShowSong("s1", "Intro", "Verso", "Coro")[0]
        // Reads the section names, in stored order, straight from the section DAO.
        val stored = { runBlocking { app.repository.db.sectionDao().getForSong("s1").map { it.name } } }
        vm.moveSection(intro, 1)
        // Waits until the database and the player's section list both show the moved order.
        waitFor { stored() == listOf("Verso", "Intro", "Coro") && vm.player.value.sections.map { it.name } == stored() }
        // the next edit compares against the cached list, which must match the stored order
        vm.moveSection(intro, -1)
        waitFor { stored() == listOf("Intro", "Verso", "Coro") && vm.player.value.sections.map { it.name } == stored() }
    }
}

/*
 * Backs up a two-song library with one setlist into a folder served by
 * LocalFolderDocumentsProvider. It then deletes a song, restores it, and checks that the rows and
 * files match the state before the backup. Finally it restores from a truncated copy of the
 * archive and checks that the failure leaves the library exactly as it was. The provider is
 * registered under AUTHORITY, so tree and document URIs built from that authority resolve to files
 * in folder.
 */
package dev.rallavia.backup

import android.app.Application
import android.content.Context
import android.provider.DocumentsContract
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.data.LibraryRepository
import dev.rallavia.data.RallaViaDatabase
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SetlistSongEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import dev.rallavia.stubs.LocalFolderDocumentsProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryBackupManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the test body calls the repository from runBlocking
     * on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, RallaViaDatabase::class.java).allowMainThreadQueries().build()
    private val repository = LibraryRepository(db)
    private val manager = LibraryBackupManager(context, repository)
    /**
     * The provider's root: the backup archive is written here and read back from here.
     */
    private val folder = File(context.cacheDir, "picked").apply { mkdirs() }

    @Test
    fun backupRestoresADeletedSongAndADamagedArchiveChangesNothing() = runBlocking {
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java)
            .create(LocalFolderDocumentsProvider.providerInfo(AUTHORITY, folder))
        val setlist = repository.createSetlist("Domingo")
        listOf("a", "b").forEach { id ->
            val file = File(context.filesDir, "library/$id/files/mix.wav").apply { parentFile!!.mkdirs(); writeText("audio $id") }
            repository.saveImportedSong(
                SongEntity(id, "Song $id", "", null, null, "4/4", 1000, 0, null, null, ""),
                listOf(TrackEntity("t$id", id, "Mix", file.path, channels = 2, sampleRate = 48000, bitDepth = 16, durationMs = 1000, sortOrder = 0)),
                listOf(SectionEntity("s$id", id, "Intro", 0, 1000, 0, 0, false))
            )
        }
        repository.addSongsToSetlist(setlist.id, listOf("a", "b"))
        // The library state the restore must reproduce.
        val before = repository.snapshot()
        val stages = mutableListOf<BackupStage>()

        // Progress callbacks are collected so the last reported stage can be checked.
        val backup = manager.createBackup(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")) { stages += it.stage }
        // Expects two songs, one setlist, and the archive present in the picked folder under the
        // name the backup reports.
        assertEquals(Triple(2, 1, true), Triple(backup.songs, backup.setlists, File(folder, backup.fileName).isFile))
        assertEquals(BackupStage.COMPLETE, stages.last())

        deleteSongB()
        val archive = DocumentsContract.buildDocumentUri(AUTHORITY, "root/${backup.fileName}")
        val restored = manager.restoreBackup(archive) {}
        assertEquals(RestoreResult(2, 1, 2), restored)
        // The restored rows equal the snapshot taken before the backup, and song b's file returns
        // with its original text.
        assertEquals(before, repository.snapshot())
        assertEquals("audio b", File(context.filesDir, "library/b/files/mix.wav").readText())
        // Setlist order is kept: a at position 0 and b at position 1.
        assertEquals(listOf(SetlistSongEntity(setlist.id, "a", 0), SetlistSongEntity(setlist.id, "b", 1)), repository.snapshot().setlistSongs)

        deleteSongB()
        // Keeping only the first half of the archive's bytes damages it.
        val damaged = File(folder, "damaged.zip").apply { writeBytes(File(folder, backup.fileName).readBytes().let { it.copyOf(it.size / 2) }) }
        val error = runCatching { manager.restoreBackup(DocumentsContract.buildDocumentUri(AUTHORITY, "root/${damaged.name}")) {} }
        assertEquals("La copia de seguridad está dañada o no es de RallaVia.", error.exceptionOrNull()?.message)
        // After the failed restore only a remains and b's folder is not recreated, so nothing from
        // the archive was partly applied.
        assertEquals(listOf("a"), repository.snapshot().songs.map { it.id })
        assertFalse(File(context.filesDir, "library/b").exists())
    }

    /**
     * Removes b from both the database and the disk, so a restore has to bring back both.
     */
    private suspend fun deleteSongB() {
        repository.deleteSong(repository.getSong("b")!!)
        File(context.filesDir, "library/b").deleteRecursively()
    }

    private companion object {
        const val AUTHORITY = "dev.rallavia.test.documents"
    }
}

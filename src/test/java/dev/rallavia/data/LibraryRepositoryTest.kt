/*
 * Covers LibraryRepository over an in-memory Room database: import and reimport, placeholder and
 * compare-then-replace section updates, setlist ordering, and snapshot restore. Each test writes
 * through the repository and reads back through getSongBundle, getSetlistBundle or snapshot, so
 * the ordering and replacement rules are checked as callers see them. The database is closed after
 * each test.
 */
package dev.rallavia.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibraryRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), RallaViaDatabase::class.java
    ).build()
    private val repository = LibraryRepository(db)

    @After
    fun close() = db.close()

    private fun song(id: String, title: String = id) = SongEntity(
        id, title, "Artist", 120.0, "Am", "4/4", 180_000L, 0L, null, null, ""
    )

    private fun track(songId: String, id: String, order: Int) =
        TrackEntity(id = id, songId = songId, name = id, filePath = "files/$id.wav", type = "DRUMS",
            channels = 2, sampleRate = 48_000, bitDepth = 24, durationMs = 180_000L, sortOrder = order)

    private fun section(songId: String, id: String, name: String, start: Long, end: Long, order: Int) =
        SectionEntity(id, songId, name, start, end, order, 0xFF5B8CFFL, false)

    @Test
    fun importedSongReadsBackSortedAndReimportReplacesIt() = runBlocking {
        // Tracks and sections are saved out of order, so the read-back shows sorting by sortOrder
        // rather than by insertion order.
        repository.saveImportedSong(song("s1"), listOf(track("s1", "t2", 1), track("s1", "t1", 0)),
            listOf(section("s1", "b", "Coro", 60_000, 120_000, 1), section("s1", "a", "Intro", 0, 60_000, 0)))
        val bundle = repository.getSongBundle("s1")!!
        assertEquals(listOf("t1", "t2"), bundle.tracks.map { it.id })
        assertEquals(listOf("a", "b"), bundle.sections.map { it.id })

        // A reimport under the same id replaces the title, tracks and sections; an empty section
        // list leaves the song with none.
        repository.saveImportedSong(song("s1", "Renamed"), listOf(track("s1", "t3", 0)), emptyList())
        val again = repository.getSongBundle("s1")!!
        assertEquals("Renamed", again.song.title)
        assertEquals(listOf("t3"), again.tracks.map { it.id })
        assertTrue(again.sections.isEmpty())
    }

    @Test
    fun placeholderIsReplacedOnlyWhenItIsTheSingleFullSongSection() = runBlocking {
        val generated = listOf(section("s1", "v", "Verso", 0, 90_000, 0), section("s1", "c", "Coro", 90_000, 180_000, 1))
        // The placeholder is a single Full Song section spanning the whole 180000 ms.
        repository.saveImportedSong(song("s1"), emptyList(), listOf(section("s1", "p", "Full Song", 0, 180_000, 0)))
        // The bundle is read once before the replace, so the read after it has to show the change
        // rather than the earlier result.
        repository.getSongBundle("s1")
        assertTrue(repository.replacePlaceholderSections("s1", generated, 180_000))
        assertEquals(generated, repository.getSongBundle("s1")!!.sections)
        // The generated layout is no placeholder, so a second pass leaves it alone.
        assertFalse(repository.replacePlaceholderSections("s1", listOf(section("s1", "x", "X", 0, 1, 0)), 180_000))
        // Reading again after clearBundleCache checks the sections as stored.
        repository.clearBundleCache()
        assertEquals(generated, repository.getSongBundle("s1")!!.sections)
    }

    @Test
    fun sectionsAreReplacedOnlyWhenStillAsExpected() = runBlocking {
        val original = listOf(section("s1", "a", "Intro", 0, 60_000, 0))
        repository.saveImportedSong(song("s1"), emptyList(), original)
        val edited = section("s1", "a", "Intro 2", 0, 60_000, 0)
        // The edit makes original stale, so a replace that expects original must fail and keep the
        // edit.
        repository.saveSection(edited)
        val replacement = listOf(section("s1", "n", "Nuevo", 0, 180_000, 0))
        assertFalse(repository.replaceSectionsIfUnchanged("s1", original, replacement))
        assertEquals(listOf(edited), repository.getSongBundle("s1")!!.sections)
        // With the current list as its expectation, the replace goes through.
        assertTrue(repository.replaceSectionsIfUnchanged("s1", listOf(edited), replacement))
        assertEquals(replacement, repository.getSongBundle("s1")!!.sections)
    }

    @Test
    fun setlistBundleFollowsAddAndReorder() = runBlocking {
        listOf("a", "b", "c").forEach { repository.saveImportedSong(song(it), emptyList(), emptyList()) }
        // The name is stored trimmed, as the Domingo check below shows.
        val setlist = repository.createSetlist(" Domingo ")
        repository.addSongsToSetlist(setlist.id, listOf("b", "a"))
        // a is already in the setlist, so only c is appended and no song appears twice.
        repository.addSongsToSetlist(setlist.id, listOf("a", "c"))
        assertEquals(listOf("b", "a", "c"), repository.getSetlistBundle(setlist.id).songs.map { it.id })
        // The partial order moves c and b to the front; a, which is not named, stays after them,
        // and sort orders are renumbered 0 to 2.
        repository.reorderSetlist(setlist.id, listOf("c", "b"))
        val bundle = repository.getSetlistBundle(setlist.id)
        assertEquals("Domingo", bundle.setlist.name)
        assertEquals(listOf("c", "b", "a"), bundle.songs.map { it.id })
        assertEquals(listOf(0, 1, 2), bundle.entries.map { it.sortOrder })
    }

    @Test
    fun snapshotRestoresOverTheLibraryItCameFrom() = runBlocking {
        repository.saveImportedSong(song("s1"), listOf(track("s1", "t1", 0)), listOf(section("s1", "a", "Intro", 0, 1_000, 0)))
        val kept = repository.createSetlist("Ensayo")
        repository.addSongsToSetlist(kept.id, listOf("s1"))
        // Taken before three changes: a rename, a section delete and a new song.
        val snapshot = repository.snapshot()
        repository.updateSong(song("s1", "Changed"))
        repository.deleteSection(snapshot.sections.single())
        repository.saveImportedSong(song("s2"), emptyList(), emptyList())

        repository.restoreSnapshot(snapshot)

        val bundle = repository.getSongBundle("s1")!!
        assertEquals("s1", bundle.song.title)
        // The deleted section is back and the title has reverted to s1.
        assertEquals(snapshot.sections, bundle.sections)
        assertEquals(listOf("t1"), bundle.tracks.map { it.id })
        assertEquals(listOf("s1"), repository.getSetlistBundle(kept.id).songs.map { it.id })
        // Songs the snapshot does not hold stay in the library.
        assertEquals(setOf("s1", "s2"), db.songDao().getAll().map { it.id }.toSet())
    }
}

/*
 * Reads and writes the song and setlist library through the database's DAOs, and keeps up to
 * twelve assembled song bundles in an LRU cache. A bundle joins the song row with its tracks
 * sorted by sortOrder and its sections sorted by sortOrder, then start. getSongBundle fills the
 * cache on a miss. Writes to one song's rows afterwards either patch the cached bundle or drop it,
 * and a restore empties the cache. Multi-step writes run in one transaction, and the cache is
 * touched only after it, under the cache's own lock.
 */
package dev.rallavia.data

import androidx.room.withTransaction
import dev.rallavia.debug.RallaViaDebugLog
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SetlistBundle
import dev.rallavia.model.SetlistEntity
import dev.rallavia.model.SetlistSongEntity
import dev.rallavia.model.SongBundle
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * The whole library as rows, for a backup and its restore.
 */
data class LibrarySnapshot(
    val songs: List<SongEntity>,
    val tracks: List<TrackEntity>,
    val sections: List<SectionEntity>,
    val setlists: List<SetlistEntity>,
    val setlistSongs: List<SetlistSongEntity>
)

class LibraryRepository(internal val db: RallaViaDatabase) {
    /**
     * Every access takes the cache's lock, because an access-ordered LinkedHashMap reorders itself
     * even on a plain get.
     */
    private val bundleCache = BundleCache()
    private val sectionOrder = SectionThenByStart(SectionSortOrderComparator())
    private val trackOrder = TrackSortOrderComparator()

    fun observeSongs(): Flow<List<SongEntity>> = db.songDao().observeAll()

    fun observeSetlists(): Flow<List<SetlistEntity>> = db.setlistDao().observeAll()

    suspend fun getSong(id: String): SongEntity? = db.songDao().get(id)

    /**
     * A miss runs three separate reads, sorts them and caches the result. An unknown song returns
     * null and caches nothing.
     */
    suspend fun getSongBundle(songId: String): SongBundle? {
        // The lock is held only for the lookup; the return happens after it is released.
        synchronized(bundleCache) { bundleCache[songId] }?.let { return it }
        val song = db.songDao().get(songId) ?: return null
        val bundle = SongBundle(
            song = song,
            tracks = db.trackDao().getForSong(songId).sortedWith(trackOrder),
            sections = db.sectionDao().getForSong(songId).sortedWith(sectionOrder)
        )
        synchronized(bundleCache) { bundleCache[songId] = bundle }
        return bundle
    }

    suspend fun updateSong(song: SongEntity) {
        db.songDao().update(song)
        // Only an entry already in the cache is patched. If the song is not cached, the next
        // getSongBundle reads the new row from the database.
        updateCachedBundle(song.id) { it.copy(song = song) }
    }

    suspend fun markPlayed(songId: String) {
        // Works from the stored row, so playCount 4 becomes 5 and the time is stamped from the
        // wall clock. An unknown id is ignored.
        val song = db.songDao().get(songId) ?: return
        updateSong(song.copy(playCount = song.playCount + 1, lastPlayedAtEpochMs = System.currentTimeMillis()))
    }

    /**
     * Writes a song with all its tracks and sections at once; a re-import of a known id replaces
     * its tracks and sections rather than adding to them.
     */
    suspend fun saveImportedSong(song: SongEntity, tracks: List<TrackEntity>, sections: List<SectionEntity>) {
        RallaViaDebugLog.io("LIBRARY", "SAVE_IMPORTED song=${song.id} tracks=${tracks.size} sections=${sections.size}")
        db.withTransaction {
            // update, not a delete and insert, so the song keeps its places in setlists.
            if (db.songDao().get(song.id) == null) db.songDao().insert(song) else db.songDao().update(song)
            // Tracks and sections are cleared even when the new lists are empty, which leaves the
            // song with none.
            db.trackDao().clearForSong(song.id)
            db.trackDao().insertAll(tracks)
            db.sectionDao().clearForSong(song.id)
            db.sectionDao().insertAll(sections)
        }
        // The cached bundle is dropped after the commit rather than patched, since tracks and
        // sections both changed; the next read rebuilds it.
        synchronized(bundleCache) { bundleCache.remove(song.id) }
    }

    /**
     * Deletes the song's rows; its tracks, sections and setlist entries go with it by cascade.
     */
    suspend fun deleteSong(song: SongEntity) {
        db.songDao().delete(song)
        synchronized(bundleCache) { bundleCache.remove(song.id) }
    }

    suspend fun saveSection(section: SectionEntity) {
        db.sectionDao().upsert(section)
        // The old copy is removed by id and the list is re-sorted, so an edited sortOrder or start
        // moves the section to its new place.
        updateCachedBundle(section.songId) { bundle ->
            bundle.copy(sections = (bundle.sections.filterNot { it.id == section.id } + section).sortedWith(sectionOrder))
        }
    }

    suspend fun deleteSection(section: SectionEntity) {
        db.sectionDao().delete(section)
        updateCachedBundle(section.songId) { bundle -> bundle.copy(sections = bundle.sections.filterNot { it.id == section.id }) }
    }

    suspend fun replacePlaceholderSections(
        songId: String,
        sections: List<SectionEntity>,
        durationMs: Long
    ): Boolean {
        // An empty replacement is refused before any read, so the placeholder is never swapped for
        // nothing.
        if (sections.isEmpty()) return false
        val replaced = db.withTransaction {
            val current = db.sectionDao().getForSong(songId)
            // The placeholder is a single "Full Song" section covering the whole song. For
            // example, with durationMs 180000 a section from 0 to 180000 matches, but one ending
            // at 179000 does not.
            val placeholder = current.size == 1 &&
                current.first().name == "Full Song" &&
                current.first().startMs == 0L &&
                current.first().endMs == durationMs
            // Returning false here leaves the transaction having written nothing.
            if (!placeholder) return@withTransaction false
            RallaViaDebugLog.io("SECTIONS", "REPLACE_PLACEHOLDER song=$songId sections=${sections.size}")
            db.sectionDao().clearForSong(songId)
            db.sectionDao().insertAll(sections)
            true
        }
        if (!replaced) return false
        // The cache gets the same ordering as a fresh read.
        updateCachedBundle(songId) { it.copy(sections = sections.sortedWith(sectionOrder)) }
        return true
    }

    suspend fun replaceSectionsIfUnchanged(
        songId: String,
        expectedCurrent: List<SectionEntity>,
        replacements: List<SectionEntity>
    ): Boolean {
        if (replacements.isEmpty()) return false
        // The compare and the replace share one transaction, so no other write can slip between them.
        val replaced = db.withTransaction {
            val current = db.sectionDao().getForSong(songId)
            // The stored rows must equal the caller's list element by element, in the order the
            // DAO returns them. The same sections in another order count as a change.
            if (current != expectedCurrent) return@withTransaction false
            RallaViaDebugLog.io("SECTIONS", "REPLACE song=$songId sections=${replacements.size}")
            db.sectionDao().clearForSong(songId)
            db.sectionDao().insertAll(replacements)
            true
        }
        if (!replaced) return false
        updateCachedBundle(songId) { it.copy(sections = replacements.sortedWith(sectionOrder)) }
        return true
    }

    suspend fun createSetlist(name: String): SetlistEntity {
        val setlist = SetlistEntity(id = UUID.randomUUID().toString(), name = name.trim())
        db.setlistDao().insert(setlist)
        return setlist
    }

    suspend fun getSetlistBundle(id: String): SetlistBundle = db.withTransaction {
        // A missing setlist throws out of the transaction instead of returning null.
        val setlist = db.setlistDao().get(id) ?: throw NoSuchElementException("Setlist $id not found")
        val entries = db.setlistSongDao().getForSetlist(id)
        val songs = db.songDao().getByIds(entries.map { it.songId }).associateBy { it.id }
        // Entries whose song row is gone are dropped, so entries and songs stay aligned index by
        // index and getValue cannot fail.
        val present = entries.filter { it.songId in songs }
        SetlistBundle(setlist, present, present.map { songs.getValue(it.songId) })
    }

    /**
     * Appends the songs in the given order; songs already in the setlist keep their place.
     */
    suspend fun addSongsToSetlist(setlistId: String, songIds: List<String>) {
        db.withTransaction {
            val current = db.setlistSongDao().getForSetlist(setlistId)
            val known = current.map { it.songId }.toSet()
            // New entries go after the highest sortOrder, not after the count. With orders 0, 1, 4
            // the first added song gets 5, and an empty setlist starts at 0.
            val next = (current.maxOfOrNull { it.sortOrder } ?: -1) + 1
            // distinct keeps the first occurrence of a repeated id, so a request listing one song
            // twice adds it once.
            val added = songIds.distinct().filterNot { it in known }
                .mapIndexed { index, songId -> SetlistSongEntity(setlistId, songId, next + index) }
            db.setlistSongDao().insertAll(added)
        }
    }

    /**
     * Renumbers the setlist in the given song order; entries not named keep their relative order
     * after those that are.
     */
    suspend fun reorderSetlist(setlistId: String, orderedSongIds: List<String>) {
        db.withTransaction {
            val current = db.setlistSongDao().getForSetlist(setlistId)
            val rank = orderedSongIds.withIndex().associate { it.value to it.index }
            // Named songs sort by their position in the list. Others sort by list size plus their
            // old sortOrder, which puts them after every named song in their old order. For
            // example, with order [b, a], an unnamed c with sortOrder 0 gets key 2, after a at 1.
            val sorted = current.sortedBy { rank[it.songId] ?: (orderedSongIds.size + it.sortOrder) }
            db.setlistSongDao().insertAll(sorted.mapIndexed { index, entry -> entry.copy(sortOrder = index) })
        }
    }

    /**
     * All five tables are read in one transaction, so the snapshot never mixes states from before
     * and after a concurrent write.
     */
    suspend fun snapshot(): LibrarySnapshot = db.withTransaction {
        LibrarySnapshot(
            songs = db.songDao().getAll(),
            tracks = db.trackDao().getAll(),
            sections = db.sectionDao().getAll(),
            setlists = db.setlistDao().getAll(),
            setlistSongs = db.setlistSongDao().getAll()
        )
    }

    suspend fun restoreSnapshot(snapshot: LibrarySnapshot) {
        RallaViaDebugLog.io(
            "LIBRARY",
            "SNAPSHOT restore songs=${snapshot.songs.size} tracks=${snapshot.tracks.size} sections=${snapshot.sections.size} setlists=${snapshot.setlists.size}"
        )
        // One transaction: a restore that fails half-way leaves the library as it was.
        db.withTransaction {
            // Only songs named in the snapshot lose their tracks and sections; other songs keep
            // theirs.
            snapshot.songs.forEach {
                db.trackDao().clearForSong(it.id)
                db.sectionDao().clearForSong(it.id)
            }
            // Entries are cleared only for the setlists the snapshot names.
            snapshot.setlists.forEach { db.setlistSongDao().clear(it.id) }
            // Songs insert OR ABORT, so one the library already holds is updated in place; that also
            // keeps its entries in setlists the snapshot does not name.
            snapshot.songs.forEach { song ->
                if (db.songDao().get(song.id) == null) db.songDao().insert(song) else db.songDao().update(song)
            }
            db.trackDao().insertAll(snapshot.tracks)
            db.sectionDao().insertAll(snapshot.sections)
            db.setlistDao().insertAll(snapshot.setlists)
            db.setlistSongDao().insertAll(snapshot.setlistSongs)
        }
        // Any song may have changed, so the whole cache is dropped once the transaction has
        // committed.
        clearBundleCache()
    }

    fun updateCachedBundle(songId: String, transform: (SongBundle) -> SongBundle) {
        // The transform runs under the cache lock and only when the song is already cached.
        synchronized(bundleCache) { bundleCache[songId]?.let { bundleCache[songId] = transform(it) } }
    }

    fun clearBundleCache() {
        synchronized(bundleCache) { bundleCache.clear() }
    }

    // Access-ordered LRU cache that keeps at most 12 bundles.
    private class BundleCache : LinkedHashMap<String, SongBundle>(12, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SongBundle>?): Boolean =
            size > 12
    }

    private class SectionSortOrderComparator : Comparator<SectionEntity> {
        override fun compare(a: SectionEntity, b: SectionEntity): Int = compareValues(a.sortOrder, b.sortOrder)
    }

    private class SectionThenByStart(private val previous: Comparator<SectionEntity>) : Comparator<SectionEntity> {
        /**
         * Sections with equal sortOrder fall back to startMs, so the earlier section comes first.
         */
        override fun compare(a: SectionEntity, b: SectionEntity): Int {
            val previousCompare = previous.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues(a.startMs, b.startMs)
        }
    }

    private class TrackSortOrderComparator : Comparator<TrackEntity> {
        override fun compare(a: TrackEntity, b: TrackEntity): Int = compareValues(a.sortOrder, b.sortOrder)
    }
}

/*
 * Implements SectionDao directly on Room's connection API. Writes go through two statement
 * adapters inside performSuspending with a write transaction, and reads go through one shared
 * query helper on a read-only connection. Inserts bind the eight section columns by position, and
 * reads map them back by name into SectionEntity, so the column list, the bind order and the
 * entity's constructor order must change together. The companion reports no type converters, since
 * every column here is text or integer.
 */
package dev.rallavia.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.rallavia.model.SectionEntity
import kotlin.reflect.KClass

// Written by hand in the shape Room generates for TrackDao_Impl, since no annotation processor runs.
@Suppress("UNCHECKED_CAST")
internal class SectionDao_Impl(
    private val __db: RoomDatabase,
) : SectionDao {
    /**
     * upsert and insertAll share this adapter, so a row whose id already exists is replaced
     * instead of failing.
     */
    private val __insertAdapterOfSectionEntity: EntityInsertAdapter<SectionEntity> = object : EntityInsertAdapter<SectionEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sections` (`id`,`songId`,`name`,`startMs`,`endMs`,`sortOrder`,`colorArgb`,`cueCountEnabled`) VALUES (?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SectionEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.songId)
            statement.bindText(3, entity.name)
            statement.bindLong(4, entity.startMs)
            statement.bindLong(5, entity.endMs)
            // sortOrder is an Int widened to Long for SQLite, and the reader narrows it back with
            // toInt.
            statement.bindLong(6, entity.sortOrder.toLong())
            statement.bindLong(7, entity.colorArgb)
            // The Boolean is stored as 1 or 0, and the reader treats any nonzero value as true.
            statement.bindLong(8, if (entity.cueCountEnabled) 1L else 0L)
        }
    }

    /**
     * Matches on id alone, so the other fields of the passed entity are ignored. An id with no
     * stored row deletes nothing.
     */
    private val __deleteAdapterOfSectionEntity: EntityDeleteOrUpdateAdapter<SectionEntity> = object : EntityDeleteOrUpdateAdapter<SectionEntity>() {
        protected override fun createQuery(): String = "DELETE FROM `sections` WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: SectionEntity) {
            statement.bindText(1, entity.id)
        }
    }

    /**
     * The arguments to performSuspending are read-only false and in-transaction true. Each write
     * therefore commits or rolls back as one unit, and insertAll covers its whole list in one
     * transaction.
     */
    public override suspend fun upsert(section: SectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSectionEntity.insert(_connection, section)
    }

    public override suspend fun insertAll(sections: List<SectionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSectionEntity.insert(_connection, sections)
    }

    public override suspend fun delete(section: SectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfSectionEntity.handle(_connection, section)
    }

    /**
     * Uses the same SQL as the interface annotation. Passing null tells query to bind nothing,
     * because this SQL has no placeholder.
     */
    public override suspend fun getAll(): List<SectionEntity> =
        query("SELECT * FROM sections ORDER BY songId, sortOrder, startMs, id", null)

    public override suspend fun getForSong(songId: String): List<SectionEntity> =
        query("SELECT * FROM sections WHERE songId = ? ORDER BY sortOrder, startMs", songId)

    /**
     * Binds the song id as the only parameter and steps once, since a DELETE returns no rows. The
     * statement is closed even if binding or stepping throws.
     */
    public override suspend fun clearForSong(songId: String) {
        val _sql: String = "DELETE FROM sections WHERE songId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, songId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs on a read-only connection without a transaction. Column indexes are looked up by name
     * once, before the first step, so the column order of SELECT * does not matter, but a missing
     * column throws before any row is read.
     */
    private suspend fun query(_sql: String, songId: String?): List<SectionEntity> =
        performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A non-null songId fills placeholder 1. Null is passed only for the getAll SQL,
                // which has no placeholder.
                if (songId != null) _stmt.bindText(1, songId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
                val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
                val _columnIndexOfCueCountEnabled: Int = getColumnIndexOrThrow(_stmt, "cueCountEnabled")
                val _result: MutableList<SectionEntity> = mutableListOf()
                // step returns false after the last row, so a song with no sections gives an empty
                // list, not null.
                while (_stmt.step()) {
                    _result.add(
                        SectionEntity(
                            _stmt.getText(_columnIndexOfId),
                            _stmt.getText(_columnIndexOfSongId),
                            _stmt.getText(_columnIndexOfName),
                            _stmt.getLong(_columnIndexOfStartMs),
                            _stmt.getLong(_columnIndexOfEndMs),
                            _stmt.getLong(_columnIndexOfSortOrder).toInt(),
                            _stmt.getLong(_columnIndexOfColorArgb),
                            _stmt.getLong(_columnIndexOfCueCountEnabled).toInt() != 0
                        )
                    )
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

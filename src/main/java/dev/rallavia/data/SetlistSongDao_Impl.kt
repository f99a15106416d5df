/*
 * Implements SetlistSongDao on Room's connection API. It uses one REPLACE insert adapter inside a
 * write transaction, a delete by setlistId, and a shared query helper that maps the four columns
 * by name into SetlistSongEntity on a read-only connection. The bind order in the adapter and the
 * constructor order in the reader must both follow the entity's fields.
 */
package dev.rallavia.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.rallavia.model.SetlistSongEntity
import kotlin.reflect.KClass

// Written by hand in the shape Room generates for TrackDao_Impl, since no annotation processor runs.
@Suppress("UNCHECKED_CAST")
internal class SetlistSongDao_Impl(
    private val __db: RoomDatabase,
) : SetlistSongDao {
    /**
     * Binds the four columns by position; notes is bound as text with no null branch.
     */
    private val __insertAdapterOfSetlistSongEntity: EntityInsertAdapter<SetlistSongEntity> = object : EntityInsertAdapter<SetlistSongEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `setlist_songs` (`setlistId`,`songId`,`sortOrder`,`notes`) VALUES (?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SetlistSongEntity) {
            statement.bindText(1, entity.setlistId)
            statement.bindText(2, entity.songId)
            // sortOrder goes in as a Long and comes back through toInt.
            statement.bindLong(3, entity.sortOrder.toLong())
            statement.bindText(4, entity.notes)
        }
    }

    /**
     * The whole list is inserted in one transaction, so a failure on any entry rolls back all of
     * them.
     */
    public override suspend fun insertAll(entries: List<SetlistSongEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSetlistSongEntity.insert(_connection, entries)
    }

    public override suspend fun getAll(): List<SetlistSongEntity> =
        query("SELECT * FROM setlist_songs ORDER BY setlistId, sortOrder", null)

    public override suspend fun getForSetlist(setlistId: String): List<SetlistSongEntity> =
        query("SELECT * FROM setlist_songs WHERE setlistId = ? ORDER BY sortOrder", setlistId)

    /**
     * Removes every entry of the setlist in one statement inside a write transaction. An unknown
     * setlistId deletes nothing.
     */
    public override suspend fun clear(setlistId: String) {
        val _sql: String = "DELETE FROM setlist_songs WHERE setlistId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, setlistId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A null setlistId stands for the getAll SQL, which has no placeholder. Column indexes are
     * resolved by name before the first step, and a missing column throws.
     */
    private suspend fun query(_sql: String, setlistId: String?): List<SetlistSongEntity> =
        performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                if (setlistId != null) _stmt.bindText(1, setlistId)
                val _columnIndexOfSetlistId: Int = getColumnIndexOrThrow(_stmt, "setlistId")
                val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _result: MutableList<SetlistSongEntity> = mutableListOf()
                // Rows arrive already sorted by sortOrder, so the list keeps the setlist's order.
                // A setlist with no rows gives an empty list.
                while (_stmt.step()) {
                    _result.add(
                        SetlistSongEntity(
                            _stmt.getText(_columnIndexOfSetlistId),
                            _stmt.getText(_columnIndexOfSongId),
                            _stmt.getLong(_columnIndexOfSortOrder).toInt(),
                            _stmt.getText(_columnIndexOfNotes)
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

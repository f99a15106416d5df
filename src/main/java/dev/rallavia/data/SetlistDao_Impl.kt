/*
 * Implements SetlistDao on Room's connection API. One adapter factory builds two insert adapters
 * that differ only in their conflict verb: insert fails on an existing id, while insertAll
 * replaces it, and both run inside write transactions. All three reads share the read helper,
 * which maps rows by column name. observeAll wraps it in a Flow that reruns when the setlists
 * table changes, and getAll and get run it once on a read-only connection.
 */
package dev.rallavia.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import dev.rallavia.model.SetlistEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Written by hand in the shape Room generates for TrackDao_Impl, since no annotation processor runs.
@Suppress("UNCHECKED_CAST")
internal class SetlistDao_Impl(
    private val __db: RoomDatabase,
) : SetlistDao {
    /**
     * Backs insert: with ABORT, a duplicate id throws and the stored setlist is left untouched.
     */
    private val __insertAdapterOfSetlistEntity: EntityInsertAdapter<SetlistEntity> = adapter("INSERT OR ABORT")

    /**
     * Backs insertAll, whose conflict verb matches the interface's REPLACE strategy.
     */
    private val __insertAdapterOfSetlistEntity_1: EntityInsertAdapter<SetlistEntity> = adapter("INSERT OR REPLACE")

    /**
     * The verb is placed directly before INTO, so it must be a valid SQLite INSERT form. The six
     * columns are bound by position in the order listed in the query.
     */
    private fun adapter(verb: String): EntityInsertAdapter<SetlistEntity> = object : EntityInsertAdapter<SetlistEntity>() {
        protected override fun createQuery(): String = "$verb INTO `setlists` (`id`,`name`,`eventDateEpochMs`,`venue`,`notes`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SetlistEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            // eventDateEpochMs and venue are nullable and need bindNull. The reader restores null
            // by checking isNull before reading the value.
            val _tmpEventDateEpochMs: Long? = entity.eventDateEpochMs
            if (_tmpEventDateEpochMs == null) {
                statement.bindNull(3)
            } else {
                statement.bindLong(3, _tmpEventDateEpochMs)
            }
            val _tmpVenue: String? = entity.venue
            if (_tmpVenue == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, _tmpVenue)
            }
            statement.bindText(5, entity.notes)
            statement.bindLong(6, entity.createdAtEpochMs)
        }
    }

    /**
     * The arguments to performSuspending are read-only false and in-transaction true, so the
     * insert commits as one unit.
     */
    public override suspend fun insert(setlist: SetlistEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSetlistEntity.insert(_connection, setlist)
    }

    public override suspend fun insertAll(setlists: List<SetlistEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSetlistEntity_1.insert(_connection, setlists)
    }

    /**
     * The false argument means no transaction. The table list names what Room watches, so any
     * write to setlists emits the full list again, read afresh.
     */
    public override fun observeAll(): Flow<List<SetlistEntity>> = createFlow(__db, false, arrayOf("setlists")) { _connection ->
        read(_connection, "SELECT * FROM setlists ORDER BY createdAtEpochMs DESC", null)
    }

    public override suspend fun getAll(): List<SetlistEntity> = performSuspending(__db, true, false) { _connection ->
        read(_connection, "SELECT * FROM setlists ORDER BY createdAtEpochMs, id", null)
    }

    /**
     * LIMIT 1 together with firstOrNull yields null when no setlist has this id.
     */
    public override suspend fun get(id: String): SetlistEntity? = performSuspending(__db, true, false) { _connection ->
        read(_connection, "SELECT * FROM setlists WHERE id = ? LIMIT 1", id).firstOrNull()
    }

    /**
     * Not suspending itself, because callers supply the connection, which lets both the Flow and
     * the one-shot reads use it. A null id leaves the single placeholder unbound, so only SQL
     * without a placeholder may pass null.
     */
    private fun read(_connection: SQLiteConnection, _sql: String, id: String?): List<SetlistEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            if (id != null) _stmt.bindText(1, id)
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
            val _columnIndexOfEventDateEpochMs: Int = getColumnIndexOrThrow(_stmt, "eventDateEpochMs")
            val _columnIndexOfVenue: Int = getColumnIndexOrThrow(_stmt, "venue")
            val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
            val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
            val _result: MutableList<SetlistEntity> = mutableListOf()
            while (_stmt.step()) {
                _result.add(
                    SetlistEntity(
                        _stmt.getText(_columnIndexOfId),
                        _stmt.getText(_columnIndexOfName),
                        if (_stmt.isNull(_columnIndexOfEventDateEpochMs)) null else _stmt.getLong(_columnIndexOfEventDateEpochMs),
                        if (_stmt.isNull(_columnIndexOfVenue)) null else _stmt.getText(_columnIndexOfVenue),
                        _stmt.getText(_columnIndexOfNotes),
                        _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
                    )
                )
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

/*
 * Stores and loads TrackEntity rows in the SQLite table `tracks` through Room. The init block
 * builds two statement adapters once, an insert-or-replace adapter for batches and an update
 * adapter that matches rows by id; the write methods hand them a connection inside
 * performSuspending, with read-only off and a transaction on. The read methods prepare a SELECT,
 * look up each column index by name, step through the rows building one TrackEntity each, and
 * close the statement in a finally block. observeForSong wraps the same per-song read in
 * createFlow bound to `tracks`, so the query runs again after that table changes, and clearForSong
 * deletes every row of one song.
 */
package dev.rallavia.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.rallavia.model.TrackEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
internal class TrackDao_Impl(
    __db: RoomDatabase,
) : TrackDao {
    /**
     * Database that every adapter call, query and flow in this class runs against; it is assigned
     * once in init and never replaced.
     */
    private val __db: RoomDatabase

    /**
     * Runs the batch insert for insertAll; built once in init and reused for every call.
     */
    private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>

    /**
     * Runs the per-track update for update, matching the stored row by the entity's id.
     */
    private val __updateAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity>
    /**
     * The adapters only build SQL text and bind values, so they need nothing from the database at
     * construction time; the order of these assignments does not matter.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfTrackEntity = object : EntityInsertAdapter<TrackEntity>() {
            // On a uniqueness conflict SQLite's OR REPLACE deletes the conflicting row and inserts
            // this one, so inserting a track that is already stored overwrites it instead of
            // failing the batch.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tracks` (`id`,`songId`,`name`,`filePath`,`type`,`channels`,`sampleRate`,`bitDepth`,`durationMs`,`sortOrder`,`volume`,`muted`,`solo`,`pan`,`outputRoute`,`outputBus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Parameter numbers 1 to 16 follow the column list in createQuery position by
            // position; adding, removing or reordering a column means changing both the SQL and
            // every bind number after it.
            protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.songId)
                statement.bindText(3, entity.name)
                statement.bindText(4, entity.filePath)
                statement.bindText(5, entity.type)
                // Int fields are widened to Long because SQLite binds integers as 64-bit; the
                // readers narrow them back with toInt, so a value written from an Int reads back
                // unchanged.
                statement.bindLong(6, entity.channels.toLong())
                statement.bindLong(7, entity.sampleRate.toLong())
                statement.bindLong(8, entity.bitDepth.toLong())
                statement.bindLong(9, entity.durationMs)
                statement.bindLong(10, entity.sortOrder.toLong())
                // Floats are bound as doubles, and the readers convert back with toFloat, so a
                // stored volume such as 0.8f returns as the same Float.
                statement.bindDouble(11, entity.volume.toDouble())
                // SQLite has no boolean type, so muted is stored as 1 or 0; the readers treat any
                // nonzero value as true.
                val _tmp: Int = if (entity.muted) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                // solo uses the same 1 or 0 encoding as muted.
                val _tmp_1: Int = if (entity.solo) 1 else 0
                statement.bindLong(13, _tmp_1.toLong())
                statement.bindDouble(14, entity.pan.toDouble())
                // outputRoute is stored as text next to the integer outputBus.
                statement.bindText(15, entity.outputRoute)
                statement.bindLong(16, entity.outputBus.toLong())
            }
        }
        this.__updateAdapterOfTrackEntity = object : EntityDeleteOrUpdateAdapter<TrackEntity>() {
            // SET includes `id` itself, so a track keeps its stored id only because the same value
            // is bound again at parameter 17; OR ABORT makes a constraint failure undo this
            // statement and throw, and an id with no stored row changes zero rows without an
            // error.
            protected override fun createQuery(): String = "UPDATE OR ABORT `tracks` SET `id` = ?,`songId` = ?,`name` = ?,`filePath` = ?,`type` = ?,`channels` = ?,`sampleRate` = ?,`bitDepth` = ?,`durationMs` = ?,`sortOrder` = ?,`volume` = ?,`muted` = ?,`solo` = ?,`pan` = ?,`outputRoute` = ?,`outputBus` = ? WHERE `id` = ?"

            // Parameters 1 to 16 are bound exactly as in the insert adapter, and parameter 17
            // supplies the WHERE id.
            protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.songId)
                statement.bindText(3, entity.name)
                statement.bindText(4, entity.filePath)
                statement.bindText(5, entity.type)
                statement.bindLong(6, entity.channels.toLong())
                statement.bindLong(7, entity.sampleRate.toLong())
                statement.bindLong(8, entity.bitDepth.toLong())
                statement.bindLong(9, entity.durationMs)
                statement.bindLong(10, entity.sortOrder.toLong())
                statement.bindDouble(11, entity.volume.toDouble())
                val _tmp: Int = if (entity.muted) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                val _tmp_1: Int = if (entity.solo) 1 else 0
                statement.bindLong(13, _tmp_1.toLong())
                statement.bindDouble(14, entity.pan.toDouble())
                statement.bindText(15, entity.outputRoute)
                statement.bindLong(16, entity.outputBus.toLong())
                // The 17th placeholder is the WHERE clause, so the row to update is found by the
                // entity's current id.
                statement.bindText(17, entity.id)
            }
        }
    }

    /**
     * The whole list is written in one transaction, so an exception on any element rolls back the
     * earlier rows of the same call as well.
     */
    public override suspend fun insertAll(tracks: List<TrackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfTrackEntity.insert(_connection, tracks)
    }

    /**
     * Any count of changed rows from handle is dropped; callers cannot tell whether a row with
     * this id existed.
     */
    public override suspend fun update(track: TrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfTrackEntity.handle(_connection, track)
    }

    public override suspend fun getAll(): List<TrackEntity> {
        // id is the last sort key, so two tracks of one song with equal sortOrder still come back
        // in a fixed order, for example ids "a" and "b" both at sortOrder 3 always return "a"
        // first.
        val _sql: String = "SELECT * FROM tracks ORDER BY songId, sortOrder, id"
        // Read-only and outside a transaction; the whole result is collected before the lambda
        // returns.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SELECT * puts columns in table order, so every index is looked up by name once,
                // before the loop; a missing column throws here, before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
                val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
                val _columnIndexOfBitDepth: Int = getColumnIndexOrThrow(_stmt, "bitDepth")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
                val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
                val _columnIndexOfSolo: Int = getColumnIndexOrThrow(_stmt, "solo")
                val _columnIndexOfPan: Int = getColumnIndexOrThrow(_stmt, "pan")
                val _columnIndexOfOutputRoute: Int = getColumnIndexOrThrow(_stmt, "outputRoute")
                val _columnIndexOfOutputBus: Int = getColumnIndexOrThrow(_stmt, "outputBus")
                // A table with no rows leaves this list empty, because the first step() returns
                // false.
                val _result: MutableList<TrackEntity> = mutableListOf()
                // step() moves to the next row and returns false once the rows run out, which ends
                // the loop.
                while (_stmt.step()) {
                    val _item: TrackEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSongId: String
                    _tmpSongId = _stmt.getText(_columnIndexOfSongId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpFilePath: String
                    _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpChannels: Int
                    // Long.toInt keeps the low 32 bits; values written by this class came from Int
                    // and fit exactly.
                    _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
                    val _tmpSampleRate: Int
                    _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
                    val _tmpBitDepth: Int
                    _tmpBitDepth = _stmt.getLong(_columnIndexOfBitDepth).toInt()
                    val _tmpDurationMs: Long
                    // durationMs is kept as Long throughout and is not narrowed.
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpSortOrder: Int
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpVolume: Float
                    _tmpVolume = _stmt.getDouble(_columnIndexOfVolume).toFloat()
                    val _tmpMuted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
                    // Any nonzero integer reads as true, so stored values 1 and 2 both give muted
                    // = true.
                    _tmpMuted = _tmp != 0
                    val _tmpSolo: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSolo).toInt()
                    _tmpSolo = _tmp_1 != 0
                    val _tmpPan: Float
                    _tmpPan = _stmt.getDouble(_columnIndexOfPan).toFloat()
                    val _tmpOutputRoute: String
                    _tmpOutputRoute = _stmt.getText(_columnIndexOfOutputRoute)
                    val _tmpOutputBus: Int
                    _tmpOutputBus = _stmt.getLong(_columnIndexOfOutputBus).toInt()
                    // TrackEntity is built with positional arguments, so this order must match its
                    // constructor parameters; swapping two Int values such as channels and
                    // bitDepth would still compile.
                    _item = TrackEntity(_tmpId,_tmpSongId,_tmpName,_tmpFilePath,_tmpType,_tmpChannels,_tmpSampleRate,_tmpBitDepth,_tmpDurationMs,_tmpSortOrder,_tmpVolume,_tmpMuted,_tmpSolo,_tmpPan,_tmpOutputRoute,_tmpOutputBus)
                    _result.add(_item)
                }
                _result
            } finally {
                // The statement is closed even when a column lookup or a row read throws, so no
                // prepared statement outlives the call.
                _stmt.close()
            }
        }
    }

    /**
     * Not a suspend function: the query first runs when the flow is collected and runs again,
     * emitting a new list, each time Room reports a change to the `tracks` table, including
     * changes to other songs' rows.
     */
    public override fun observeForSong(songId: String): Flow<List<TrackEntity>> {
        // Same SQL as getForSong; tracks with equal sortOrder have no tie-breaker here, so SQLite
        // may return them in any order.
        val _sql: String = "SELECT * FROM tracks WHERE songId = ? ORDER BY sortOrder"
        // createFlow is given only "tracks", so writes to any other table do not cause a new
        // query.
        return createFlow(__db, false, arrayOf("tracks")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The song id is bound to the only placeholder and is never placed into the SQL
                // text.
                _stmt.bindText(_argIndex, songId)
                // Column indexes are looked up again on every run, because each run prepares a new
                // statement.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
                val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
                val _columnIndexOfBitDepth: Int = getColumnIndexOrThrow(_stmt, "bitDepth")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
                val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
                val _columnIndexOfSolo: Int = getColumnIndexOrThrow(_stmt, "solo")
                val _columnIndexOfPan: Int = getColumnIndexOrThrow(_stmt, "pan")
                val _columnIndexOfOutputRoute: Int = getColumnIndexOrThrow(_stmt, "outputRoute")
                val _columnIndexOfOutputBus: Int = getColumnIndexOrThrow(_stmt, "outputBus")
                val _result: MutableList<TrackEntity> = mutableListOf()
                // Each run builds a new list from the current rows; an unknown song id emits an
                // empty list.
                while (_stmt.step()) {
                    val _item: TrackEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSongId: String
                    _tmpSongId = _stmt.getText(_columnIndexOfSongId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpFilePath: String
                    _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpChannels: Int
                    _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
                    val _tmpSampleRate: Int
                    _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
                    val _tmpBitDepth: Int
                    _tmpBitDepth = _stmt.getLong(_columnIndexOfBitDepth).toInt()
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpSortOrder: Int
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpVolume: Float
                    _tmpVolume = _stmt.getDouble(_columnIndexOfVolume).toFloat()
                    val _tmpMuted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
                    // Same nonzero-means-true rule as the other readers.
                    _tmpMuted = _tmp != 0
                    val _tmpSolo: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSolo).toInt()
                    _tmpSolo = _tmp_1 != 0
                    val _tmpPan: Float
                    _tmpPan = _stmt.getDouble(_columnIndexOfPan).toFloat()
                    val _tmpOutputRoute: String
                    _tmpOutputRoute = _stmt.getText(_columnIndexOfOutputRoute)
                    val _tmpOutputBus: Int
                    _tmpOutputBus = _stmt.getLong(_columnIndexOfOutputBus).toInt()
                    // Positional construction, identical to getAll; all three readers must be kept
                    // in step if TrackEntity's parameters change.
                    _item = TrackEntity(_tmpId,_tmpSongId,_tmpName,_tmpFilePath,_tmpType,_tmpChannels,_tmpSampleRate,_tmpBitDepth,_tmpDurationMs,_tmpSortOrder,_tmpVolume,_tmpMuted,_tmpSolo,_tmpPan,_tmpOutputRoute,_tmpOutputBus)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally stops a statement from leaking when a run is cancelled or
                // throws.
                _stmt.close()
            }
        }
    }

    /**
     * One-shot form of observeForSong: it returns the rows present at the time of the call and
     * does not react to later changes.
     */
    public override suspend fun getForSong(songId: String): List<TrackEntity> {
        val _sql: String = "SELECT * FROM tracks WHERE songId = ? ORDER BY sortOrder"
        // Read-only connection and no transaction, as in getAll.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Binding keeps the song id out of the SQL text.
                _stmt.bindText(_argIndex, songId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
                val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
                val _columnIndexOfBitDepth: Int = getColumnIndexOrThrow(_stmt, "bitDepth")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
                val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
                val _columnIndexOfSolo: Int = getColumnIndexOrThrow(_stmt, "solo")
                val _columnIndexOfPan: Int = getColumnIndexOrThrow(_stmt, "pan")
                val _columnIndexOfOutputRoute: Int = getColumnIndexOrThrow(_stmt, "outputRoute")
                val _columnIndexOfOutputBus: Int = getColumnIndexOrThrow(_stmt, "outputBus")
                val _result: MutableList<TrackEntity> = mutableListOf()
                // An unknown song id gives an empty list rather than an error.
                while (_stmt.step()) {
                    val _item: TrackEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSongId: String
                    _tmpSongId = _stmt.getText(_columnIndexOfSongId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpFilePath: String
                    _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpChannels: Int
                    _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
                    val _tmpSampleRate: Int
                    _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
                    val _tmpBitDepth: Int
                    _tmpBitDepth = _stmt.getLong(_columnIndexOfBitDepth).toInt()
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpSortOrder: Int
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpVolume: Float
                    _tmpVolume = _stmt.getDouble(_columnIndexOfVolume).toFloat()
                    val _tmpMuted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
                    // muted and solo are decoded separately, each as nonzero means true.
                    _tmpMuted = _tmp != 0
                    val _tmpSolo: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSolo).toInt()
                    _tmpSolo = _tmp_1 != 0
                    val _tmpPan: Float
                    _tmpPan = _stmt.getDouble(_columnIndexOfPan).toFloat()
                    val _tmpOutputRoute: String
                    _tmpOutputRoute = _stmt.getText(_columnIndexOfOutputRoute)
                    val _tmpOutputBus: Int
                    _tmpOutputBus = _stmt.getLong(_columnIndexOfOutputBus).toInt()
                    // Same positional TrackEntity construction as the other two readers.
                    _item = TrackEntity(_tmpId,_tmpSongId,_tmpName,_tmpFilePath,_tmpType,_tmpChannels,_tmpSampleRate,_tmpBitDepth,_tmpDurationMs,_tmpSortOrder,_tmpVolume,_tmpMuted,_tmpSolo,_tmpPan,_tmpOutputRoute,_tmpOutputBus)
                    _result.add(_item)
                }
                _result
            } finally {
                // The finally block closes the statement on both success and failure.
                _stmt.close()
            }
        }
    }

    /**
     * Removes all tracks of one song in a single DELETE; a song with no tracks deletes zero rows
     * and does not fail.
     */
    public override suspend fun clearForSong(songId: String) {
        val _sql: String = "DELETE FROM tracks WHERE songId = ?"
        // Runs as a write inside a transaction, like insertAll and update, so an observeForSong
        // flow for that song then emits a new list.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, songId)
                // One step() runs the DELETE; the statement returns no rows, so its result is not
                // needed.
                _stmt.step()
            } finally {
                // The statement is closed whether or not the delete throws.
                _stmt.close()
            }
        }
    }

    /**
     * Every column maps directly to a String, Int, Long, Float or Boolean, so
     * getRequiredConverters lists no converter classes.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

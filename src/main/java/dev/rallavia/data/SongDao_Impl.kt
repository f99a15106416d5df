/*
 * Implements SongDao over a RoomDatabase by mapping SongEntity to and from the `songs` table.
 * Writes go through three adapter objects, each holding fixed SQL for insert, delete by id or
 * full-row update, and each binding entity fields to positional parameters. Reads prepare a
 * SELECT, look up column indexes by name, and rebuild each row into a SongEntity. Suspend methods
 * borrow a connection through performSuspending, which marks writes as read-write and
 * transactional and reads as read-only without a transaction. The column order, parameter indexes
 * and constructor argument order are repeated in every binder and reader, so all of them must
 * change together.
 */
package dev.rallavia.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.rallavia.model.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The database handle is the only state kept. Each call gets its own connection from the database
 * instead of holding one open.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class SongDao_Impl(
  private val __db: RoomDatabase,
) : SongDao {
  /**
   * Shared by insert and insertAll. If the new row breaks a uniqueness or NOT NULL constraint, OR
   * ABORT fails the statement and the call throws, so an existing song is never silently replaced.
   */
  private val __insertAdapterOfSongEntity: EntityInsertAdapter<SongEntity> = object : EntityInsertAdapter<SongEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `songs` (`id`,`title`,`artist`,`bpm`,`musicalKey`,`timeSignature`,`durationMs`,`gridOffsetMs`,`artworkPath`,`category`,`notes`,`importedAtEpochMs`,`lastPlayedAtEpochMs`,`playCount`,`favorite`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Parameter indexes 1 to 15 follow the column list in createQuery exactly. Reordering one side
    // without the other writes each value into the wrong column without any error.
    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.artist)
      // A null bpm becomes SQL NULL. Otherwise the Double is stored as a REAL, so a tempo like
      // 127.5 keeps its fraction.
      val _tmpBpm: Double? = entity.bpm
      if (_tmpBpm == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpBpm)
      }
      val _tmpMusicalKey: String? = entity.musicalKey
      if (_tmpMusicalKey == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpMusicalKey)
      }
      // timeSignature, notes and the two millisecond fields are non-null on the entity and are
      // bound directly, with no null branch.
      statement.bindText(6, entity.timeSignature)
      statement.bindLong(7, entity.durationMs)
      statement.bindLong(8, entity.gridOffsetMs)
      val _tmpArtworkPath: String? = entity.artworkPath
      if (_tmpArtworkPath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpArtworkPath)
      }
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpCategory)
      }
      statement.bindText(11, entity.notes)
      statement.bindLong(12, entity.importedAtEpochMs)
      // A song that has never been played keeps NULL here instead of a sentinel such as 0, and the
      // readers turn that back into a null Long.
      val _tmpLastPlayedAtEpochMs: Long? = entity.lastPlayedAtEpochMs
      if (_tmpLastPlayedAtEpochMs == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpLastPlayedAtEpochMs)
      }
      // playCount is an Int on the entity but is bound through bindLong. The readers narrow it
      // back with toInt.
      statement.bindLong(14, entity.playCount.toLong())
      // The Boolean is stored as the integer 1 or 0. The readers treat any non-zero value as true,
      // so the round trip keeps the flag.
      val _tmp: Int = if (entity.favorite) 1 else 0
      statement.bindLong(15, _tmp.toLong())
    }
  }

  /**
   * Only the id is bound, so every other field of the passed entity is ignored. A song whose id
   * matches no row deletes nothing and does not throw.
   */
  private val __deleteAdapterOfSongEntity: EntityDeleteOrUpdateAdapter<SongEntity> = object : EntityDeleteOrUpdateAdapter<SongEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `songs` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
      statement.bindText(1, entity.id)
    }
  }

  /**
   * Overwrites all fifteen columns of the row whose id matches the entity. OR ABORT makes a
   * constraint conflict fail the statement instead of skipping it.
   */
  private val __updateAdapterOfSongEntity: EntityDeleteOrUpdateAdapter<SongEntity> = object : EntityDeleteOrUpdateAdapter<SongEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `songs` SET `id` = ?,`title` = ?,`artist` = ?,`bpm` = ?,`musicalKey` = ?,`timeSignature` = ?,`durationMs` = ?,`gridOffsetMs` = ?,`artworkPath` = ?,`category` = ?,`notes` = ?,`importedAtEpochMs` = ?,`lastPlayedAtEpochMs` = ?,`playCount` = ?,`favorite` = ? WHERE `id` = ?"

    // Parameters 1 to 15 are bound in the same order as in the insert binder. Parameter 16 is the
    // WHERE key, so the binder needs sixteen binds where the insert binder needs fifteen.
    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.artist)
      val _tmpBpm: Double? = entity.bpm
      if (_tmpBpm == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpBpm)
      }
      val _tmpMusicalKey: String? = entity.musicalKey
      if (_tmpMusicalKey == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpMusicalKey)
      }
      statement.bindText(6, entity.timeSignature)
      statement.bindLong(7, entity.durationMs)
      statement.bindLong(8, entity.gridOffsetMs)
      val _tmpArtworkPath: String? = entity.artworkPath
      if (_tmpArtworkPath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpArtworkPath)
      }
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpCategory)
      }
      statement.bindText(11, entity.notes)
      statement.bindLong(12, entity.importedAtEpochMs)
      val _tmpLastPlayedAtEpochMs: Long? = entity.lastPlayedAtEpochMs
      if (_tmpLastPlayedAtEpochMs == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpLastPlayedAtEpochMs)
      }
      statement.bindLong(14, entity.playCount.toLong())
      val _tmp: Int = if (entity.favorite) 1 else 0
      statement.bindLong(15, _tmp.toLong())
      // The same id fills both SET `id` and WHERE `id`, so an update never moves a row to a new
      // id. An id with no matching row changes nothing.
      statement.bindText(16, entity.id)
    }
  }

  /**
   * The flags passed are read-only false and transaction true. A duplicate or constraint failure
   * surfaces here as an exception from the adapter.
   */
  override suspend fun insert(song: SongEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSongEntity.insert(_connection, song)
  }

  /**
   * The whole list is inserted inside one transaction. An exception on any song leaves the block,
   * so the batch is rolled back instead of half written. An empty list writes nothing.
   */
  override suspend fun insertAll(songs: List<SongEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSongEntity.insert(_connection, songs)
  }

  /**
   * Deletes by id through the delete adapter, inside a write transaction.
   */
  override suspend fun delete(song: SongEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSongEntity.handle(_connection, song)
  }

  /**
   * Replaces the stored row with every field of the song, inside a write transaction. Updating
   * only one field still needs a complete entity, because all columns are rewritten.
   */
  override suspend fun update(song: SongEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSongEntity.handle(_connection, song)
  }

  /**
   * Favorites come first because 1 sorts before 0 under DESC, then newer imports within each
   * group. For example, A (favorite, imported 100), B (not favorite, 300) and C (favorite, 200)
   * come out as C, A, B.
   */
  override fun observeAll(): Flow<List<SongEntity>> {
    val _sql: String = "SELECT * FROM songs ORDER BY favorite DESC, importedAtEpochMs DESC"
    // The block reruns and emits a new list whenever the `songs` table is invalidated. Writes to
    // any other table do not trigger a new emission.
    return createFlow(__db, false, arrayOf("songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row read throws
      // partway through.
      try {
        // Indexes are looked up by name because SELECT * returns columns in table order. A renamed
        // or missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfMusicalKey: Int = getColumnIndexOrThrow(_stmt, "musicalKey")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfGridOffsetMs: Int = getColumnIndexOrThrow(_stmt, "gridOffsetMs")
        val _columnIndexOfArtworkPath: Int = getColumnIndexOrThrow(_stmt, "artworkPath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfImportedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "importedAtEpochMs")
        val _columnIndexOfLastPlayedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtEpochMs")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _result: MutableList<SongEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: SongEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          // isNull is checked before getDouble because reading NULL as a double gives 0.0, which
          // would make an unknown bpm look like a tempo of zero.
          val _tmpBpm: Double?
          if (_stmt.isNull(_columnIndexOfBpm)) {
            _tmpBpm = null
          } else {
            _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          }
          val _tmpMusicalKey: String?
          if (_stmt.isNull(_columnIndexOfMusicalKey)) {
            _tmpMusicalKey = null
          } else {
            _tmpMusicalKey = _stmt.getText(_columnIndexOfMusicalKey)
          }
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpGridOffsetMs: Long
          _tmpGridOffsetMs = _stmt.getLong(_columnIndexOfGridOffsetMs)
          val _tmpArtworkPath: String?
          if (_stmt.isNull(_columnIndexOfArtworkPath)) {
            _tmpArtworkPath = null
          } else {
            _tmpArtworkPath = _stmt.getText(_columnIndexOfArtworkPath)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpImportedAtEpochMs: Long
          _tmpImportedAtEpochMs = _stmt.getLong(_columnIndexOfImportedAtEpochMs)
          val _tmpLastPlayedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedAtEpochMs)) {
            _tmpLastPlayedAtEpochMs = null
          } else {
            _tmpLastPlayedAtEpochMs = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMs)
          }
          val _tmpPlayCount: Int
          // The stored integer is read as a Long and narrowed with toInt. A value outside the Int
          // range wraps instead of failing.
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          // Any non-zero integer counts as favorite. For example, 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          // The arguments are positional, so their order must match the SongEntity constructor.
          // Two neighboring String or Long fields could be swapped without a type error.
          _item = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpBpm,_tmpMusicalKey,_tmpTimeSignature,_tmpDurationMs,_tmpGridOffsetMs,_tmpArtworkPath,_tmpCategory,_tmpNotes,_tmpImportedAtEpochMs,_tmpLastPlayedAtEpochMs,_tmpPlayCount,_tmpFavorite)
          _result.add(_item)
        }
        // The list is the value this query block returns, and it becomes the next emission of the
        // Flow.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-time snapshot, oldest import first. The id breaks ties, so the order does not
   * change between calls. For example, "b" and "a" both imported at 500 always come back as "a",
   * "b".
   */
  override suspend fun getAll(): List<SongEntity> {
    val _sql: String = "SELECT * FROM songs ORDER BY importedAtEpochMs, id"
    // Here the flags are read-only true and transaction false, unlike the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup and row mapping match observeAll; only the ORDER BY differs, so a schema
        // change must be applied to both readers.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfMusicalKey: Int = getColumnIndexOrThrow(_stmt, "musicalKey")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfGridOffsetMs: Int = getColumnIndexOrThrow(_stmt, "gridOffsetMs")
        val _columnIndexOfArtworkPath: Int = getColumnIndexOrThrow(_stmt, "artworkPath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfImportedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "importedAtEpochMs")
        val _columnIndexOfLastPlayedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtEpochMs")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _result: MutableList<SongEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SongEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpBpm: Double?
          if (_stmt.isNull(_columnIndexOfBpm)) {
            _tmpBpm = null
          } else {
            _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          }
          val _tmpMusicalKey: String?
          if (_stmt.isNull(_columnIndexOfMusicalKey)) {
            _tmpMusicalKey = null
          } else {
            _tmpMusicalKey = _stmt.getText(_columnIndexOfMusicalKey)
          }
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpGridOffsetMs: Long
          _tmpGridOffsetMs = _stmt.getLong(_columnIndexOfGridOffsetMs)
          val _tmpArtworkPath: String?
          if (_stmt.isNull(_columnIndexOfArtworkPath)) {
            _tmpArtworkPath = null
          } else {
            _tmpArtworkPath = _stmt.getText(_columnIndexOfArtworkPath)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpImportedAtEpochMs: Long
          _tmpImportedAtEpochMs = _stmt.getLong(_columnIndexOfImportedAtEpochMs)
          val _tmpLastPlayedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedAtEpochMs)) {
            _tmpLastPlayedAtEpochMs = null
          } else {
            _tmpLastPlayedAtEpochMs = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMs)
          }
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          _item = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpBpm,_tmpMusicalKey,_tmpTimeSignature,_tmpDurationMs,_tmpGridOffsetMs,_tmpArtworkPath,_tmpCategory,_tmpNotes,_tmpImportedAtEpochMs,_tmpLastPlayedAtEpochMs,_tmpPlayCount,_tmpFavorite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one song by its id and returns null when no row matches.
   */
  override suspend fun get(id: String): SongEntity? {
    val _sql: String = "SELECT * FROM songs WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The query has a single placeholder, so the index stays at 1.
      var _argIndex: Int = 1
      try {
        // The id is bound before step() runs, so the WHERE clause is evaluated with this value.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfMusicalKey: Int = getColumnIndexOrThrow(_stmt, "musicalKey")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfGridOffsetMs: Int = getColumnIndexOrThrow(_stmt, "gridOffsetMs")
        val _columnIndexOfArtworkPath: Int = getColumnIndexOrThrow(_stmt, "artworkPath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfImportedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "importedAtEpochMs")
        val _columnIndexOfLastPlayedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtEpochMs")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _result: SongEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpBpm: Double?
          if (_stmt.isNull(_columnIndexOfBpm)) {
            _tmpBpm = null
          } else {
            _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          }
          val _tmpMusicalKey: String?
          if (_stmt.isNull(_columnIndexOfMusicalKey)) {
            _tmpMusicalKey = null
          } else {
            _tmpMusicalKey = _stmt.getText(_columnIndexOfMusicalKey)
          }
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpGridOffsetMs: Long
          _tmpGridOffsetMs = _stmt.getLong(_columnIndexOfGridOffsetMs)
          val _tmpArtworkPath: String?
          if (_stmt.isNull(_columnIndexOfArtworkPath)) {
            _tmpArtworkPath = null
          } else {
            _tmpArtworkPath = _stmt.getText(_columnIndexOfArtworkPath)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpImportedAtEpochMs: Long
          _tmpImportedAtEpochMs = _stmt.getLong(_columnIndexOfImportedAtEpochMs)
          val _tmpLastPlayedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedAtEpochMs)) {
            _tmpLastPlayedAtEpochMs = null
          } else {
            _tmpLastPlayedAtEpochMs = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMs)
          }
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          _result = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpBpm,_tmpMusicalKey,_tmpTimeSignature,_tmpDurationMs,_tmpGridOffsetMs,_tmpArtworkPath,_tmpCategory,_tmpNotes,_tmpImportedAtEpochMs,_tmpLastPlayedAtEpochMs,_tmpPlayCount,_tmpFavorite)
        } else {
          // No matching row leaves the statement with nothing to read, and the caller gets null
          // instead of an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders equals ids.size. For example,
   * three ids give "SELECT * FROM songs WHERE id IN (?,?,?)".
   */
  override suspend fun getByIds(ids: List<String>): List<SongEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM songs WHERE id IN (")
    val _inputSize: Int = ids.size
    // Writes one `?` per id, so the bind loop below must bind exactly ids.size values.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL string is finished before the connection is taken, so only statement preparation and
    // reading happen inside the read-only block.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Ids are bound to parameters 1 to n in list order, matching the placeholders one for one.
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfMusicalKey: Int = getColumnIndexOrThrow(_stmt, "musicalKey")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfGridOffsetMs: Int = getColumnIndexOrThrow(_stmt, "gridOffsetMs")
        val _columnIndexOfArtworkPath: Int = getColumnIndexOrThrow(_stmt, "artworkPath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfImportedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "importedAtEpochMs")
        val _columnIndexOfLastPlayedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtEpochMs")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        // Without an ORDER BY, the rows need not come back in the order of ids. An id that appears
        // twice still matches each row only once, and unknown ids are skipped.
        val _result: MutableList<SongEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SongEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpBpm: Double?
          if (_stmt.isNull(_columnIndexOfBpm)) {
            _tmpBpm = null
          } else {
            _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          }
          val _tmpMusicalKey: String?
          if (_stmt.isNull(_columnIndexOfMusicalKey)) {
            _tmpMusicalKey = null
          } else {
            _tmpMusicalKey = _stmt.getText(_columnIndexOfMusicalKey)
          }
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpGridOffsetMs: Long
          _tmpGridOffsetMs = _stmt.getLong(_columnIndexOfGridOffsetMs)
          val _tmpArtworkPath: String?
          if (_stmt.isNull(_columnIndexOfArtworkPath)) {
            _tmpArtworkPath = null
          } else {
            _tmpArtworkPath = _stmt.getText(_columnIndexOfArtworkPath)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpImportedAtEpochMs: Long
          _tmpImportedAtEpochMs = _stmt.getLong(_columnIndexOfImportedAtEpochMs)
          val _tmpLastPlayedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedAtEpochMs)) {
            _tmpLastPlayedAtEpochMs = null
          } else {
            _tmpLastPlayedAtEpochMs = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMs)
          }
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          _item_1 = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpBpm,_tmpMusicalKey,_tmpTimeSignature,_tmpDurationMs,_tmpGridOffsetMs,_tmpArtworkPath,_tmpCategory,_tmpNotes,_tmpImportedAtEpochMs,_tmpLastPlayedAtEpochMs,_tmpPlayCount,_tmpFavorite)
          // Each matching row is added once, so the result can be shorter than ids.
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An empty converter list is enough because every column is read and bound with the plain text,
   * long and double calls. No KClass converter is involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Room contract for songs: plain inserts and updates, a live library list and one-shot lookups.
 */
package dev.rallavia.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import dev.rallavia.model.SongEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SongDao {
    /**
     * insert and insertAll use Room's default ABORT strategy, so a song id that already exists
     * throws rather than overwriting the row.
     */
    @Insert
    suspend fun insert(song: SongEntity)

    @Insert
    suspend fun insertAll(songs: List<SongEntity>)

    @Delete
    suspend fun delete(song: SongEntity)

    @Update
    suspend fun update(song: SongEntity)

    /**
     * Lists favorites first, then the newest imports. getAll instead lists oldest first, with id
     * as a tie-break.
     */
    @Query("SELECT * FROM songs ORDER BY favorite DESC, importedAtEpochMs DESC")
    fun observeAll(): Flow<List<SongEntity>>

    @Query("SELECT * FROM songs ORDER BY importedAtEpochMs, id")
    suspend fun getAll(): List<SongEntity>

    /**
     * Returns null when no song has this id.
     */
    @Query("SELECT * FROM songs WHERE id = :id LIMIT 1")
    suspend fun get(id: String): SongEntity?

    @Query("SELECT * FROM songs WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<SongEntity>
}

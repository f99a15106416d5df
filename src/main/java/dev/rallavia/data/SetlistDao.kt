/*
 * Room contract for setlists: single inserts, a bulk restore, a live newest-first list and
 * one-shot reads.
 */
package dev.rallavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import dev.rallavia.model.SetlistEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SetlistDao {
    /**
     * A plain insert uses Room's default ABORT strategy, so inserting an id that already exists
     * throws instead of overwriting the row.
     */
    @Insert
    suspend fun insert(setlist: SetlistEntity)

    // REPLACE lets a restore overwrite a setlist that is already there.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(setlists: List<SetlistEntity>)

    /**
     * observeAll sorts newest first for display. getAll sorts oldest first, with id as a
     * tie-break, to give a stable dump.
     */
    @Query("SELECT * FROM setlists ORDER BY createdAtEpochMs DESC")
    fun observeAll(): Flow<List<SetlistEntity>>

    @Query("SELECT * FROM setlists ORDER BY createdAtEpochMs, id")
    suspend fun getAll(): List<SetlistEntity>

    @Query("SELECT * FROM setlists WHERE id = :id LIMIT 1")
    suspend fun get(id: String): SetlistEntity?
}

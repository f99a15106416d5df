/*
 * Room contract for the setlist_songs rows, which place songs in a setlist by sortOrder.
 */
package dev.rallavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import dev.rallavia.model.SetlistSongEntity

@Dao
interface SetlistSongDao {
    /**
     * REPLACE overwrites a stored row whose key matches an entry instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<SetlistSongEntity>)

    @Query("SELECT * FROM setlist_songs ORDER BY setlistId, sortOrder")
    suspend fun getAll(): List<SetlistSongEntity>

    @Query("SELECT * FROM setlist_songs WHERE setlistId = :setlistId ORDER BY sortOrder")
    suspend fun getForSetlist(setlistId: String): List<SetlistSongEntity>

    @Query("DELETE FROM setlist_songs WHERE setlistId = :setlistId")
    suspend fun clear(setlistId: String)
}

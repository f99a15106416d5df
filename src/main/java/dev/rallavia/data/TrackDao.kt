/*
 * Room contract for a song's tracks, read either as a live Flow or once, ordered by sortOrder.
 */
package dev.rallavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import dev.rallavia.model.TrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * REPLACE overwrites a track whose key already exists rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tracks: List<TrackEntity>)

    /**
     * Matches on the primary key, so a track that is not stored changes no row.
     */
    @Update
    suspend fun update(track: TrackEntity)

    @Query("SELECT * FROM tracks ORDER BY songId, sortOrder, id")
    suspend fun getAll(): List<TrackEntity>

    /**
     * Emits again whenever the tracks table changes, re-reading only this song's tracks.
     */
    @Query("SELECT * FROM tracks WHERE songId = :songId ORDER BY sortOrder")
    fun observeForSong(songId: String): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE songId = :songId ORDER BY sortOrder")
    suspend fun getForSong(songId: String): List<TrackEntity>

    /**
     * Deletes every track of the song in one statement.
     */
    @Query("DELETE FROM tracks WHERE songId = :songId")
    suspend fun clearForSong(songId: String)
}

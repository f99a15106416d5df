/*
 * Room contract for the sections table. Writes replace rows by primary key, reads come back
 * ordered, and clearForSong drops all of a song's sections in one statement.
 */
package dev.rallavia.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import dev.rallavia.model.SectionEntity

@Dao
interface SectionDao {
    // REPLACE: saving an edited section rewrites it in place; nothing references sections.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(section: SectionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sections: List<SectionEntity>)

    @Delete
    suspend fun delete(section: SectionEntity)

    /**
     * Sorts by songId first and ends with id as a tie-break, so the full dump always has a stable
     * order. getForSong has no id tie-break, so sections with equal sortOrder and startMs may come
     * back in either order.
     */
    @Query("SELECT * FROM sections ORDER BY songId, sortOrder, startMs, id")
    suspend fun getAll(): List<SectionEntity>

    @Query("SELECT * FROM sections WHERE songId = :songId ORDER BY sortOrder, startMs")
    suspend fun getForSong(songId: String): List<SectionEntity>

    @Query("DELETE FROM sections WHERE songId = :songId")
    suspend fun clearForSong(songId: String)
}

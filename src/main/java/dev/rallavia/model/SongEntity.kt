/*
 * One song in the library, with its catalogue and tempo data and its play statistics. bpm and key
 * may be null, and importedAtEpochMs defaults to construction time.
 */
package dev.rallavia.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "songs")
data class SongEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val bpm: Double?,
    val musicalKey: String?,
    val timeSignature: String,
    val durationMs: Long,
    val gridOffsetMs: Long,
    val artworkPath: String?,
    val category: String?,
    val notes: String,
    val importedAtEpochMs: Long = System.currentTimeMillis(),
    val lastPlayedAtEpochMs: Long? = null,
    val playCount: Int = 0,
    val favorite: Boolean = false
)

/*
 * A named, coloured time range of a song, stored in the sections table and deleted together with
 * its song through the cascade on songId.
 */
package dev.rallavia.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sections",
    foreignKeys = [ForeignKey(SongEntity::class, ["id"], ["songId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("songId")]
)
data class SectionEntity(
    @PrimaryKey val id: String,
    val songId: String,
    val name: String,
    val startMs: Long,
    val endMs: Long,
    val sortOrder: Int,
    val colorArgb: Long,
    val cueCountEnabled: Boolean
)

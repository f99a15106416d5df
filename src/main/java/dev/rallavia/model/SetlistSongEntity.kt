/*
 * Links a song to a setlist at a position. The composite key allows each song only once per
 * setlist, and deleting either the setlist or the song removes the link.
 */
package dev.rallavia.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(
    tableName = "setlist_songs",
    primaryKeys = ["setlistId", "songId"],
    foreignKeys = [
        ForeignKey(SetlistEntity::class, ["id"], ["setlistId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(SongEntity::class, ["id"], ["songId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("setlistId"), Index("songId")]
)
data class SetlistSongEntity(
    val setlistId: String,
    val songId: String,
    val sortOrder: Int,
    val notes: String = ""
)

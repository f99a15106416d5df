/*
 * One audio stem of a song with its mix settings. type, outputRoute and outputBus are stored as a
 * name or a code, which TrackType, StereoRoute and OutputBus fromStorage turn back into values,
 * falling back to OTHER, BOTH and OUT_1_2. The id defaults to a random UUID, and rows are deleted
 * together with their song.
 */
package dev.rallavia.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "tracks",
    foreignKeys = [ForeignKey(SongEntity::class, ["id"], ["songId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("songId")]
)
data class TrackEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val songId: String,
    val name: String,
    val filePath: String,
    // TrackType name; stored as text so unknown types from older packs still load.
    val type: String = TrackType.OTHER.name,
    val channels: Int,
    val sampleRate: Int,
    val bitDepth: Int,
    val durationMs: Long,
    val sortOrder: Int,
    val volume: Float = 1f,
    val muted: Boolean = false,
    val solo: Boolean = false,
    val pan: Float = 0f,
    // StereoRoute name
    val outputRoute: String = StereoRoute.BOTH.name,
    // OutputBus.nativeCode
    val outputBus: Int = OutputBus.OUT_1_2.nativeCode
)

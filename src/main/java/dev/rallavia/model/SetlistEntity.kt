/*
 * A setlist row; the creation time defaults to the moment the object is constructed.
 */
package dev.rallavia.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "setlists")
data class SetlistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val eventDateEpochMs: Long? = null,
    val venue: String? = null,
    val notes: String = "",
    val createdAtEpochMs: Long = System.currentTimeMillis()
)

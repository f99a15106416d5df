/*
 * Declares the Room database over five entity tables and hands out one DAO per table. The open
 * function builds it on the file rallavia.db, and every DAO then runs its SQL against that one
 * shared store.
 */
package dev.rallavia.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dev.rallavia.model.SectionEntity
import dev.rallavia.model.SetlistEntity
import dev.rallavia.model.SetlistSongEntity
import dev.rallavia.model.SongEntity
import dev.rallavia.model.TrackEntity

@Database(
    entities = [
        SongEntity::class,
        TrackEntity::class,
        SectionEntity::class,
        SetlistEntity::class,
        SetlistSongEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class RallaViaDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun trackDao(): TrackDao
    abstract fun sectionDao(): SectionDao
    abstract fun setlistDao(): SetlistDao
    abstract fun setlistSongDao(): SetlistSongDao

    companion object {
        /**
         * Uses the application context, so the returned database holds no Activity. Each call
         * builds a new database object, so callers keep and share the one they get.
         */
        fun open(context: Context): RallaViaDatabase =
            Room.databaseBuilder(context.applicationContext, RallaViaDatabase::class.java, "rallavia.db").build()
    }
}

/*
 * Room database holding channels, playlist sources, favorites and recents, opened as one shared
 * instance per process.
 */
package com.fendato.tvpilot.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * No migrations are supplied, so any version change drops and recreates every table, and all
 * stored data is lost.
 */
@Database(
    entities = [Channel::class, PlaylistSource::class, Favorite::class, Recent::class],
    version = 4,
)
abstract class TVPilotDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    abstract fun playlistSourceDao(): PlaylistSourceDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun recentDao(): RecentDao

    companion object {
        @Volatile private var instance: TVPilotDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database exists, and
         * the second check inside synchronized stops two threads from building it twice.
         * applicationContext keeps the database from holding on to an Activity.
         */
        fun get(context: Context): TVPilotDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TVPilotDatabase::class.java,
                    "tvpilot.db",
                )
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                    .also { instance = it }
            }
    }
}

/*
 * Watch history capped at 30 entries: upsert records a view and refreshes its time, and prune
 * deletes everything past the 30 newest.
 */
package com.fendato.tvpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentDao {
    @Query("SELECT * FROM recents ORDER BY watchedAt DESC LIMIT 30")
    fun getAll(): Flow<List<Recent>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(recent: Recent)

    /**
     * With 35 rows, the 5 with the oldest watchedAt are removed; getAll already shows only 30, so
     * this just keeps the table small.
     */
    @Query("DELETE FROM recents WHERE url NOT IN (SELECT url FROM recents ORDER BY watchedAt DESC LIMIT 30)")
    suspend fun prune()
}

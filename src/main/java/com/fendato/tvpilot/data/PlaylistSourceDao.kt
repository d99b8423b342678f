/*
 * Playlist subscriptions listed newest first, either as a live Flow or as a one-off snapshot, with
 * insert, sync bookkeeping and deletion by id.
 */
package com.fendato.tvpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistSourceDao {
    @Query("SELECT * FROM playlist_sources ORDER BY addedAt DESC")
    fun getAll(): Flow<List<PlaylistSource>>

    @Query("SELECT * FROM playlist_sources ORDER BY addedAt DESC")
    suspend fun getAllOnce(): List<PlaylistSource>

    /**
     * Returns the row id; passing id 0 makes Room generate a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(source: PlaylistSource): Long

    /**
     * Sets the sync time and channel count together in one statement; an unknown id changes
     * nothing.
     */
    @Query("UPDATE playlist_sources SET lastSyncAt = :at, channelCount = :count WHERE id = :id")
    suspend fun updateSync(id: Long, at: Long, count: Int)

    /**
     * Deletes only the subscription row; rows in channels are not touched by this query.
     */
    @Query("DELETE FROM playlist_sources WHERE id = :id")
    suspend fun delete(id: Long)
}

/*
 * Favorites keyed by URL: a live list with the newest first, plus add, remove and a membership
 * check.
 */
package com.fendato.tvpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun getAll(): Flow<List<Favorite>>

    /**
     * Yields 0 or 1, since url is the primary key.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE url = :url")
    suspend fun isFavorite(url: String): Int

    /**
     * Adding a URL that is already stored overwrites its name, logo and addedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favorite: Favorite)

    @Query("DELETE FROM favorites WHERE url = :url")
    suspend fun delete(url: String)
}

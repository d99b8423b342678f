/*
 * Room queries over the channels table: bulk insert, lookups by source, group, name or URL,
 * deletion and counts per source, and recording test results. Most reads carry a LIMIT, so a
 * caller gets a capped slice rather than the whole table.
 */
package com.fendato.tvpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChannelDao {
    /**
     * REPLACE only overwrites a row whose id already exists; new rows with id 0 always get fresh
     * keys, and url has no unique index.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<Channel>)

    @Query("SELECT * FROM channels WHERE groupTitle = :group AND source = :source ORDER BY name LIMIT 200")
    suspend fun getBySourceAndGroup(source: String, group: String): List<Channel>

    /**
     * Substring match: "news" finds any name containing it; SQLite LIKE ignores case only for
     * ASCII letters.
     */
    @Query("SELECT * FROM channels WHERE name LIKE '%' || :name || '%' ORDER BY name LIMIT 50")
    suspend fun getByName(name: String): List<Channel>

    @Query("SELECT * FROM channels WHERE source = :source LIMIT 500")
    suspend fun getBySource(source: String): List<Channel>

    /**
     * Matches the text in either the name or the group title, and the rows come back in no set
     * order.
     */
    @Query("SELECT * FROM channels WHERE name LIKE '%' || :query || '%' OR groupTitle LIKE '%' || :query || '%' LIMIT 200")
    suspend fun search(query: String): List<Channel>

    /**
     * Returns null when no row has exactly this URL; if several rows share it, which one is
     * returned is unspecified.
     */
    @Query("SELECT * FROM channels WHERE url = :url LIMIT 1")
    suspend fun getByUrl(url: String): Channel?

    @Query("DELETE FROM channels WHERE source = :source")
    suspend fun deleteBySource(source: String)

    @Query("SELECT DISTINCT groupTitle FROM channels WHERE source = :source ORDER BY groupTitle")
    suspend fun getGroups(source: String): List<String>

    @Query("SELECT COUNT(*) FROM channels")
    suspend fun countAll(): Int

    @Query("SELECT COUNT(*) FROM channels WHERE source = :source")
    suspend fun countBySource(source: String): Int

    @Query("UPDATE channels SET testOk = :ok, testedAt = :at WHERE id = :id")
    suspend fun updateTest(id: Long, ok: Boolean, at: Long)
}

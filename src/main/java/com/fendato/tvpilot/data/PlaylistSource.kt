/*
 * Room row for one playlist subscription, recording its address, when it was added, and its last
 * sync time and channel count.
 */
package com.fendato.tvpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_sources")
data class PlaylistSource(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val addedAt: Long,
    val lastSyncAt: Long?,
    val channelCount: Int,
)

/*
 * Room row for one watched stream, keyed by URL so each stream appears once, with its last watch
 * time.
 */
package com.fendato.tvpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recents")
data class Recent(
    @PrimaryKey val url: String,
    val name: String,
    val logo: String?,
    val watchedAt: Long,
)

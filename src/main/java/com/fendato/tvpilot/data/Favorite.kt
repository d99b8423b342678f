/*
 * Room row for one favorited stream, keyed by URL, with its name, logo and the time it was added.
 */
package com.fendato.tvpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey val url: String,
    val name: String,
    val logo: String?,
    val addedAt: Long,
)

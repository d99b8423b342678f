/*
 * Room row for one playlist entry, holding the source it came from, its stream address and the
 * outcome of the latest test.
 */
package com.fendato.tvpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign a new key on insert; testOk and testedAt are written only by
 * ChannelDao.updateTest.
 */
@Entity(tableName = "channels")
data class Channel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: String,
    val name: String,
    val tvgId: String?,
    val logo: String?,
    val groupTitle: String,
    val url: String,
    val userAgent: String?,
    val testOk: Boolean? = null,    // 測試結果 latest
    val testedAt: Long? = null,
)

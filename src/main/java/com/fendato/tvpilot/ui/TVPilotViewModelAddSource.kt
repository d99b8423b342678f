/*
 * Adds a remote playlist source by checking the URL, inserting a source row, downloading its
 * channels and recording sync time and count. Any exception deletes the row and its channels.
 * onDone receives null on success or an error text.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.PlaylistSource
import com.fendato.tvpilot.iptv.PlaylistRepository

/** 「添加远程源并下载」逻辑 */
internal suspend fun TVPilotViewModel.addSourceAndSync(name: String, url: String, onDone: (String?) -> Unit) {
    // A blank name falls back to the trimmed URL.
    val finalName = name.trim().ifBlank { url.trim() }
    val trimmedUrl = url.trim()
    if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://")) onDone("地址须以 http:// 或 https:// 开头")
    else {
        // The insert must come first because its returned id keys the custom source that
        // syncSource fills.
        val id = sourceDao.insert(
            PlaylistSource(
                name = finalName,
                url = trimmedUrl,
                addedAt = System.currentTimeMillis(),
                lastSyncAt = null,
                channelCount = 0,
            )
        )
        try {
            val source = PlaylistRepository.customSource(id)
            val count = PlaylistRepository.syncSource(db, source, trimmedUrl)
            sourceDao.updateSync(id, System.currentTimeMillis(), count)
            onDone(null)
        } catch (e: Exception) {
            sourceDao.delete(id) // 拉取失败不留残源
            // Clears any channels written before the failure.
            channelDao.deleteBySource(PlaylistRepository.customSource(id))
            onDone("拉取失败：${e.message ?: "网络错误"}")
        }
    }
}

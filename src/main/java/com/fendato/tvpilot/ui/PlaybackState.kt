/*
 * Holds the channel list used for switching, the current index and fallback URLs.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Channel

data class PlaybackState(
    val list: List<Channel> = emptyList(),     // 切台的频道清单
    val index: Int = 0,
    val fallbackUrls: List<PlayUrl> = emptyList(),
) {
    /**
     * Null when the index is out of range, including when the list is empty.
     */
    val current: Channel? get() = list.getOrNull(index)
}

/*
 * Immutable state for the home screen, covering sync progress, the active tab and custom source,
 * category and channel lists, search and filter flags, stream test results and favorites. Every
 * field has a default, so HomeUiState() gives the empty starting state.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.data.PlaylistSource

/**
 * As a data class, updates go through copy(), which keeps every field that is not named.
 */
data class HomeUiState(
    val isFirstSync: Boolean = false,
    val message: String? = null,
    val isSyncing: Boolean = false,
    val tab: HomeTab = HomeTab.GUOVIN,
    val customSourceId: Long? = null,
    val customSourceName: String? = null,
    val categories: List<String> = emptyList(),
    val selectedCategory: String? = null,
    val channels: List<Channel> = emptyList(),
    val searchQuery: String = "",
    val workingOnly: Boolean = false,
    val hdOnly: Boolean = false,
    val testResults: Map<String, Boolean> = emptyMap(),  // url -> true 可播 / false 失败
    val testing: TestProgress? = null,
    val favoriteUrls: Set<String> = emptySet(),          // 已收藏频道的 url 集合
    val sources: List<PlaylistSource> = emptyList(),   // 管理页的清单
    val isLoadingList: Boolean = false,                 // 频道列表加载中
)

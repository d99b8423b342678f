/*
 * Mirrors each emitted favorites list into the view model's state and reloads the channel grid
 * while the favorites tab is active.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Favorite
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 收藏最新列表 → StateFlow + 当前 tab 是「收藏」则刷新网格 */
internal class FavoritesCollector(private val model: TVPilotViewModel) : FlowCollector<List<Favorite>> {
    override suspend fun emit(value: List<Favorite>) {
        model._favorites.value = value
        // Only the URLs are kept as a set, so favorites sharing a URL collapse into one entry.
        model._uiState.update { it.copy(favoriteUrls = value.map { f -> f.url }.toSet()) }
        if (model._uiState.value.tab == HomeTab.FAVORITES) model.reloadChannels()
    }
}

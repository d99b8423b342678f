/*
 * Stores each emitted recent-watch list in the view model and reloads channels only while the
 * recent tab is selected; no other UI state field changes.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Recent
import kotlinx.coroutines.flow.FlowCollector

/** 最近观看最新列表 → StateFlow + 当前 tab 是「最近」则刷新网格 */
internal class RecentCollector(private val model: TVPilotViewModel) : FlowCollector<List<Recent>> {
    override suspend fun emit(value: List<Recent>) {
        model._recent.value = value
        if (model._uiState.value.tab == HomeTab.RECENT) model.reloadChannels()
    }
}

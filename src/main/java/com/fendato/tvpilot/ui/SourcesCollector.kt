package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.PlaylistSource
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 源列表更新 → StateFlow */
internal class SourcesCollector(private val model: TVPilotViewModel) : FlowCollector<List<PlaylistSource>> {
    override suspend fun emit(value: List<PlaylistSource>) {
        // Only sources is replaced; copy keeps every other UI state field.
        model._uiState.update { it.copy(sources = value) }
    }
}

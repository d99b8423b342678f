/*
 * Supplies the home top bar's three circular icon buttons. The first toggles search using state
 * the caller owns, and the second hands off to the caller's callback for opening source settings.
 * The third triggers a refresh, and its enabled state depends on the view model's sync flags.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.HomeTopBarActions(
    viewModel: TVPilotViewModel,
    state: State<HomeUiState>,
    searching: MutableState<Boolean>,
    onOpenSources: () -> Unit
) {
    // The flag flips before the check below, so the check reads the new value and the query is
    // reset only when search has just been turned off.
    IconButton(
        onClick = {
            // Leaving search mode clears the current query.
            searching.value = !searching.value
            if (!searching.value) viewModel.setSearchQuery("")
        },
        modifier = Modifier.tvFocusBorder(shape = CircleShape)
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = "搜索频道",
        )
    }
    IconButton(onClick = onOpenSources, modifier = Modifier.tvFocusBorder(shape = CircleShape)) {
        Icon(
            Icons.Default.Settings,
            contentDescription = "直播源设置",
        )
    }
    // Disabled during any sync, including the first one, so a new refresh cannot be started from
    // here while a sync is running.
    IconButton(
        onClick = viewModel::refreshAll,
        enabled = !state.value.isSyncing && !state.value.isFirstSync,
        modifier = Modifier.tvFocusBorder(shape = CircleShape)
    ) {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "更新源",
        )
    }
}

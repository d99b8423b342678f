/*
 * Tab chip for HomeTab.GUOVIN; clicking it asks the view model to select that tab.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.GuovinTabChip(viewModel: TVPilotViewModel, state: State<HomeUiState>) {
    // It stays unselected while a custom source is active.
    TabChip(
        label = "聚合",
        selected = state.value.customSourceId == null && state.value.tab == HomeTab.GUOVIN,
        onClick = { viewModel.selectTab(HomeTab.GUOVIN) },
    )
}

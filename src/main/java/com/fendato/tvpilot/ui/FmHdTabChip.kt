/*
 * Tab chip for HomeTab.FM_HD; clicking it asks the view model to select that tab.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.FmHdTabChip(viewModel: TVPilotViewModel, state: State<HomeUiState>) {
    // It stays unselected while a custom source is active.
    TabChip(
        label = "高清",
        selected = state.value.customSourceId == null && state.value.tab == HomeTab.FM_HD,
        onClick = { viewModel.selectTab(HomeTab.FM_HD) },
    )
}

/*
 * Tab chip for the active custom source: it is always selected, a click does nothing, and the
 * label falls back to fixed text when the name is null.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.CustomSourceTabChip(state: State<HomeUiState>) {
    TabChip(
        label = state.value.customSourceName ?: "自定义源",
        selected = true,
        onClick = {},
    )
}

/*
 * Shows a button that clears the search query only while the query is non-empty. Clicking it
 * resets the query through the view model.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun SearchClearButton(viewModel: TVPilotViewModel, state: State<HomeUiState>) {
    // An empty query leaves the button out of composition, so it takes no space and cannot take
    // focus.
    if (state.value.searchQuery.isNotEmpty()) {
        IconButton(
            onClick = { viewModel.setSearchQuery("") },
            modifier = Modifier.tvFocusBorder(shape = CircleShape)
        ) {
            Icon(Icons.Default.Close, contentDescription = "清空搜索")
        }
    }
}

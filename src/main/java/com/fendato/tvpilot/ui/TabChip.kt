/*
 * Wraps a Material FilterChip with the app's TV focus border and colours. An unselected label uses
 * the secondary text colour; a selected chip fills with the primary colour and draws its label in
 * onPrimary. Source tabs, categories, filters and proxy types all use it.
 */
package com.fendato.tvpilot.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fendato.tvpilot.ui.theme.TVPilotColors

/** 顶部标签 / 分类用的选择片 */
@Composable
fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.tvFocusBorder(),
        colors = FilterChipDefaults.filterChipColors(
            labelColor = TVPilotColors.onSurfaceSecondary,
            selectedContainerColor = TVPilotColors.primary,
            selectedLabelColor = TVPilotColors.onPrimary,
        ),
    )
}

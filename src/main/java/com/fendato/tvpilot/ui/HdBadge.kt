/*
 * Draws a small text label on a rounded background in the app's primaryContainer color, with
 * labelSmall text in the primary color. It holds no state and sizes itself to the text plus
 * padding.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.fendato.tvpilot.ui.theme.TVPilotColors

/**
 * 圆角浅底的文字角标（仅显示文字）。
 */
@Composable
fun HdBadge(label: String) {
    // Clipping to the 4dp shape comes before the background so the fill follows the rounded
    // corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(TVPilotColors.primaryContainer)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = TVPilotColors.primary,
        )
    }
}

package com.fendato.tvpilot.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/** 全局深色渐变背景 */
val AppBackgroundBrush = Brush.verticalGradient(
    colors = listOf(
        TVPilotColors.gradientTop,
        TVPilotColors.gradientMid,
        TVPilotColors.gradientBottom,
    ),
)

/** 给整个页面叠一层深色渐变底 */
fun Modifier.appBackground(): Modifier = this.background(AppBackgroundBrush)

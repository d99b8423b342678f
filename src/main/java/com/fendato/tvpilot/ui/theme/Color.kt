/*
 * Extension functions on the Material3 ColorScheme that ignore their receiver and always return
 * the fixed TVPilotColors values, whatever scheme is active.
 */
package com.fendato.tvpilot.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * 便利访问器：ColorScheme.getOnSurfaceTertiary() 和 ColorScheme.getWarning()
 * 内部转发到 TVPilotColors。新代码建议直接写 TVPilotColors.onSurfaceTertiary。
 */
fun ColorScheme.getOnSurfaceTertiary(): Color = TVPilotColors.onSurfaceTertiary
fun ColorScheme.getWarning(): Color = TVPilotColors.warning

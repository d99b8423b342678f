/*
 * Holds the app's fixed dark palette as a singleton. Each color is a private constant exposed
 * through a public read-only property with the lower-camel-case name. The colors fall into brand,
 * background gradient, translucent surface, opaque surface, text and status groups. Callers such
 * as the focus highlight modifiers and the page background brush read them directly.
 */
package com.fendato.tvpilot.ui.theme

import androidx.compose.ui.graphics.Color

object TVPilotColors {
    // 品牌
    private val Primary = Color(0xFF00E676)
    private val OnPrimary = Color(0xFF00331C)
    /**
     * This has the same color channels as Primary but a partial alpha byte, so it tints whatever
     * is drawn beneath it rather than covering it.
     */
    private val PrimaryContainer = Color(0x1F00E676)

    // 背景渐变
    private val GradientTop    = Color(0xFF1D1528)
    private val GradientMid    = Color(0xFF130E1C)
    private val GradientBottom = Color(0xFF0C0A12)
    private val Background = Color(0xFF0A0A0A)

    // Surface（半透明白）
    private val Surface = Color.White.copy(alpha = 0.05f)
    private val SurfaceContainer = Color.White.copy(alpha = 0.075f)
    private val SurfaceBright = Color.White.copy(alpha = 0.11f)
    private val Outline = Color.White.copy(alpha = 0.09f)

    // Solid 不透明 surface
    private val SolidSurface = Color(0xFF141414)
    private val SolidSurfaceContainer = Color(0xFF1D1D1D)
    private val SolidSurfaceHigh = Color(0xFF262626)

    // Text
    private val OnSurface = Color(0xFFEFEAF7)
    private val OnSurfaceSecondary = Color(0xFFB4AACB)
    private val OnSurfaceTertiary = Color(0xFF8B80A6)

    // 状态色
    private val Warning = Color(0xFFFFB020)
    private val Error = Color(0xFFFF5C5C)
    /**
     * StatusOk holds the same literal as Primary, and StatusFail the same as Error, but they are
     * separate constants, so changing one does not change the other.
     */
    private val StatusOk = Color(0xFF00E676)
    private val StatusFail = Color(0xFFFF5C5C)
    private val StatusUnknown = Color(0xFF8B80A6)

    // 暴露 getter，方便在整个 App 用 TVPilotColors.xxx 访问
    val primary: Color get() = Primary
    val onPrimary: Color get() = OnPrimary
    val primaryContainer: Color get() = PrimaryContainer

    val gradientTop: Color get() = GradientTop
    val gradientMid: Color get() = GradientMid
    val gradientBottom: Color get() = GradientBottom
    val background: Color get() = Background

    val surface: Color get() = Surface
    val surfaceContainer: Color get() = SurfaceContainer
    val surfaceBright: Color get() = SurfaceBright
    val outline: Color get() = Outline

    val solidSurface: Color get() = SolidSurface
    val solidSurfaceContainer: Color get() = SolidSurfaceContainer
    val solidSurfaceHigh: Color get() = SolidSurfaceHigh

    val onSurface: Color get() = OnSurface
    val onSurfaceSecondary: Color get() = OnSurfaceSecondary
    val onSurfaceTertiary: Color get() = OnSurfaceTertiary

    val warning: Color get() = Warning
    val error: Color get() = Error
    val statusOk: Color get() = StatusOk
    val statusFail: Color get() = StatusFail
    val statusUnknown: Color get() = StatusUnknown
}

/*
 * Helpers for running on both TV and phone: isTv treats the device as a TV when either the UI mode
 * type or the leanback system feature says so, and defaultOrientation turns that answer into
 * landscape for TV and portrait otherwise. The two Modifier extensions keep D-pad focus in
 * remembered state and draw a highlight from TVPilotColors only while focused. They call remember,
 * so they can only be used inside a composition, while isTv and defaultOrientation work with any
 * Context.
 */
package com.fendato.tvpilot.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.fendato.tvpilot.ui.theme.TVPilotColors

/** 设备级：现在是不是跑在电视上（看 UI 模式和 leanback 系统特性）。 */
fun isTv(context: Context): Boolean {
    // If the service is missing or of another type, the safe cast yields null and the mode falls
    // back to 0, which never matches television, so the leanback check alone decides.
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // Masking keeps only the type bits before comparing, so extra bits in the value cannot break
    // the equality test.
    val tvUiMode = ((uiModeManager?.currentModeType ?: 0) and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    val leanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    // Either signal is enough to count as a TV.
    return tvUiMode || leanback
}

/** 默认屏幕方向：电视横屏，手机竖屏。 */
fun defaultOrientation(context: Context): Int =
    if (isTv(context)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

/** D-pad 焦点高亮：聚焦时加底色和边框 */
@Composable
fun Modifier.tvFocusHighlight(
    focusedBackground: Color = TVPilotColors.primaryContainer,
    shape: Shape = RoundedCornerShape(8.dp),
): Modifier {
    // Each use of the modifier keeps its own flag. It starts false, so nothing is highlighted
    // until the first focus event arrives.
    var focused by remember { mutableStateOf(false) }
    // The background is drawn first and the border on top, both clipped to the same shape, so
    // their outlines match.
    return this
        .onFocusChanged { focused = it.isFocused }
        .background(if (focused) focusedBackground else Color.Transparent, shape)
        .border(
            width = if (focused) 2.dp else 0.dp,
            color = if (focused) TVPilotColors.primary else Color.Transparent,
            shape = shape,
        )
}

/** 只画可见边框，不给背景 */
@Composable
fun Modifier.tvFocusBorder(shape: Shape = RoundedCornerShape(8.dp)): Modifier {
    // This has the same focus tracking as tvFocusHighlight but no fill, so the content underneath
    // stays fully visible.
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused }
        .border(
            width = if (focused) 2.dp else 0.dp,
            color = if (focused) TVPilotColors.primary else Color.Transparent,
            shape = shape,
        )
}

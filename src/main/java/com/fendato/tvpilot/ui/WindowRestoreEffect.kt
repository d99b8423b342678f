/*
 * On disposal, restores the activity window by resetting orientation through defaultOrientation,
 * dropping keep-screen-on and showing the system bars again.
 */
package com.fendato.tvpilot.ui

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// Window restore from the PlayerScreen DisposableEffect block.
internal class WindowRestoreEffect(
    private val activity: Activity?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is restored when no activity was captured.
        activity?.let {
            it.requestedOrientation = defaultOrientation(it)
            it.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(it.window, view).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/*
 * Tears down a possibly null ExoPlayer when the effect is disposed by detaching its listener and
 * releasing it.
 */
package com.fendato.tvpilot.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Player release from the PlayerScreen DisposableEffect block.
internal class ExoPlayerReleaseEffect(
    private val player: ExoPlayer?,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is detached before release so the released player no longer calls into it.
        player?.removeListener(listener)
        player?.release()
    }
}

/*
 * Mirrors ExoPlayer callbacks into Compose state holders for readiness and buffering, and on a
 * playback error either moves the shared URL index to the next source or, once none remain, sets
 * the error text.
 */
package com.fendato.tvpilot.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// Player listener from the PlayerScreen DisposableEffect block.
internal class PlayerListener(
    private val everReady: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val playUrlsRef: State<List<PlayUrl>>,
    private val urlIndex: MutableIntState,
    private val error: MutableState<String>,
) : Player.Listener {
    /**
     * Only this method sets everReady, and it never clears it; IDLE and ENDED both clear the
     * buffering flag.
     */
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> isBuffering.value = true
            Player.STATE_READY -> { everReady.value = true; isBuffering.value = false }
            Player.STATE_ENDED, Player.STATE_IDLE -> isBuffering.value = false
            else -> Unit
        }
    }

    override fun onPlayerError(err: PlaybackException) {
        // With three URLs, errors at index 0 and 1 step forward, and an error at index 2 (size -
        // 1) sets the message, which includes at most 100 characters of the exception text.
        if (urlIndex.intValue < playUrlsRef.value.size - 1) {
            urlIndex.intValue = urlIndex.intValue + 1
        } else {
            error.value = "播不通：${err.message?.take(100) ?: "未知错误"}，可能是源失效或需要代理，换个频道试试"
        }
    }
}

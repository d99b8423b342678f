/*
 * Plays the view model's current channel full screen, trying its own address first and then each
 * fallback address in turn. The candidate list plus urlIndex pick one address, and each change of
 * address, retry counter, user agent or proxy configuration builds a fresh ExoPlayer, which a
 * keyed effect later releases. A player listener and a load timeout both move urlIndex forward
 * when a source fails or stays silent, and show the error overlay once the last candidate is used
 * up. All remote keys pass through one handler on the focused root Box, and the channel sidebar
 * sends picks back to the view model.
 */
package com.fendato.tvpilot.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.iptv.ProxyStore
import com.fendato.tvpilot.ui.theme.TVPilotColors
import kotlinx.coroutines.delay

/**
 * 起播/换源后等待画面就绪的超时（毫秒）。超时仍未就绪时自动换下一个源，
 * 已是最后一个源则停止播放并提示错误。
 */
private const val LOAD_TIMEOUT_MS = 15_000L

/**
 * 横屏播放器。
 *
 * - ExoPlayer + Compose：PlayerView 通过 AndroidView 嵌入。
 * - 顶部工具栏：返回、频道名、换源、侧栏、上一个/下一个频道。
 * - 侧栏是自绘半透明浮层，展开时焦点落到当前频道。
 * - 遥控按键统一由根 Box 的 onPreviewKeyEvent 处理，焦点固定在根 Box 上。
 * - 错误遮罩：提供重试、换源、下一个频道几个操作，让用户不用返回。
 */

@Composable
fun PlayerScreen(
    viewModel: TVPilotViewModel,
    onBack: () -> Unit,
) {
    // All three are collected as Compose state, so each new emission from the view model
    // recomposes this screen and re-evaluates every remember key below that reads them.
    val playback by viewModel.playback.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val proxyConfig by viewModel.proxyConfig.collectAsState()
    // A null current channel gives an empty candidate list, no player and the fallback message
    // branch further down.
    val channel = playback.current
    val ctx = LocalContext.current
    val view = LocalView.current
    // With a context that is not an Activity, the orientation lock, keep-screen-on flag and system
    // bar changes are all skipped, but playback still runs.
    val activity = ctx as? Activity
    val isTv = isTv(ctx)

    // 侧栏状态：默认收起，左键/菜单键或工具栏按钮切换。
    var sidebarOpen by remember { mutableStateOf(false) }

    // 侧栏打开时返回键先收起侧栏。
    BackHandler(enabled = sidebarOpen) { sidebarOpen = false }

    // ------------------------------------------------------------------
    // 遥控/键盘焦点管理：按键由根 Box 的 onPreviewKeyEvent 接手，焦点只需落在根 Box 上，
    // 不让 PlayerView 的子 View 参与焦点争抢。
    val rootFocusRequester = remember { FocusRequester() }
    // This also runs once on first composition with sidebarOpen false, which is what first puts
    // focus on the root Box so key events arrive at all.
    LaunchedEffect(sidebarOpen) {
        // 侧栏收起时把焦点还给 root，保证之后的按键还有目标；
        // 侧栏展开时由 ChannelSidebar 自己接住焦点。
        if (!sidebarOpen) rootFocusRequester.requestFocus()
    }

    // 数字键直选：停止输入 1s 后自动起播。
    var numberInput by remember { mutableStateOf("") }

    // 供确认键切换控制栏显隐。
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }

    // 沉浸模式 + 横屏锁定——仅在 PlayerScreen 生命周期内生效。
    DisposableEffect(Unit) {
        if (activity != null) {
            // 锁定横屏
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // 播放时禁止屏幕休眠，避免用户在未操作时屏幕自动关闭导致播放中断
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The insets controller hides status and navigation bars together; with the swipe
            // behaviour a swipe shows them for a moment before they hide again.
            val controller = WindowCompat.getInsetsController(activity.window, view)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Each change made above is undone here when the screen leaves composition, restoring the
        // screen timeout and showing the system bars again.
        onDispose {
            if (activity != null) {
                // 仅在方向仍是这里锁定的横屏时复位，避免覆盖别处设置的方向。
                if (activity.requestedOrientation ==
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ) {
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val controller = WindowCompat.getInsetsController(activity.window, view)
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // ------------------------------------------------------------------
    // 换源 + 播放状态
    //   playUrls:    可播地址列表。index=0 是频道自身地址；后续是备用地址。
    //   urlIndex:    当前用 playUrls 的哪一项起播。index == playUrls.size-1 即已到底。
    //   errorMsg:    播放失败或超时后显示的错误信息。
    //   isBuffering: 首缓冲显示转圈；remember(channel.url) 让每个频道在进入时重置。
    //   everReady:   是否已出过画面，用于判断首播超时。
    // ------------------------------------------------------------------
    val playUrls = remember(channel, playback.fallbackUrls) {
        // Index 0 is always the channel's own URL, so a channel with two fallback URLs gives a
        // list of size 3 and urlIndex runs 0, 1, 2.
        if (channel == null) emptyList()
        else listOf(PlayUrl(channel.url, channel.source)) + playback.fallbackUrls
    }
    // The player listener below is created once per player, so it reads the list through this
    // holder to see the newest candidates instead of the ones present when it was built.
    val playUrlsState = rememberUpdatedState(playUrls)
    // These four are keyed on the channel URL, so switching channel starts again at the channel's
    // own address (index 0) with no error. everReady is also keyed on the source, so each new
    // source gets its own load timeout.
    var urlIndex by remember(channel?.url) { mutableIntStateOf(0) }
    var errorMsg by remember(channel?.url) { mutableStateOf<String?>(null) }
    var isBuffering by remember(channel?.url) { mutableStateOf(true) }
    // Keyed also on urlIndex: moving from source 1 to source 2 creates a fresh false value, so the
    // load timeout judges the new source alone. A retry keeps the same keys, which is why both
    // retry paths set everReady back to false by hand.
    var everReady by remember(channel?.url, urlIndex) { mutableStateOf(false) }

    // retryNonce 作为 remember 的 key，重试同一 URL 时强制重建 player，从头拉取。
    val currentPlay = playUrls.getOrNull(urlIndex)
    // getOrNull keeps this null instead of throwing when the list is empty or urlIndex is past its
    // end.
    val currentUrl = currentPlay?.url
    // Its value carries no meaning; only a change matters, because a change restarts both the
    // player remember and the timeout effect.
    var retryNonce by remember { mutableIntStateOf(0) }

    // 地址、UA、重试次数或代理配置变化时重建 ExoPlayer。
    // HTTP 走 ProxyStore 按来源提供的 OkHttp 客户端；UA 优先用频道自带的 User-Agent。
    val player: ExoPlayer? = remember(currentPlay, channel?.userAgent, retryNonce, proxyConfig) {
        // Building the player inside remember gives a new instance per key change; releasing it is
        // left to the DisposableEffect keyed on player, whose onDispose runs when this value is
        // replaced or the screen leaves.
        if (currentPlay == null) null
        else {
            // Media requests use the OkHttp client that ProxyStore returns for this candidate's
            // source, so candidates of one channel can go through different clients.
            val httpFactory = OkHttpDataSource.Factory(
                ProxyStore.clientForSource(currentPlay.source, 10L, 10L),
            )
                .setUserAgent(channel?.userAgent ?: "TVPilot/0.1.6")
            val builder = ExoPlayer.Builder(ctx)
            builder.setMediaSourceFactory(
                DefaultMediaSourceFactory(httpFactory),
            )
            builder.build().apply {
                setMediaItem(MediaItem.fromUri(currentPlay.url))
                playWhenReady = true
                // playWhenReady is set before prepare, so playback starts as soon as enough data
                // is buffered with no further call.
                prepare()
            }
        }
    }

    // 监听 ExoPlayer 状态：就绪/缓冲更新遮罩，播放出错时换下一个源，已到底则显示错误。
    DisposableEffect(player) {
        // The listener writes straight into the delegated state variables above, so each callback
        // recomposes the overlays and, when urlIndex changes, rebuilds the player.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Reaching READY marks this source as having shown a picture, which disarms
                    // the load timeout, and clears any error left from before.
                    Player.STATE_READY -> {
                        everReady = true
                        isBuffering = false
                        if (errorMsg != null) errorMsg = null
                    }

                    Player.STATE_BUFFERING -> isBuffering = true
                    // IDLE and ENDED also drop the spinner, so a stopped or finished stream does
                    // not keep showing it.
                    Player.STATE_IDLE -> isBuffering = false
                    Player.STATE_ENDED -> isBuffering = false
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Example with three candidates: an error at index 0 or 1 moves to the next index
                // and the rebuild starts that source; an error at index 2 stops advancing and
                // shows the error text instead.
                if (urlIndex < playUrlsState.value.size - 1) {
                    urlIndex += 1
                } else {
                    isBuffering = false
                    // Falls back to the error code name when the exception carries no message.
                    errorMsg = error.message ?: error.errorCodeName
                }
            }
        }
        player?.addListener(listener)
        // Runs when the player key changes as well as when the screen leaves, so each old player
        // is detached and released once the next one replaces it.
        onDispose {
            player?.removeListener(listener)
            player?.release()
        }
    }

    // 加载超时：起播或换源后 LOAD_TIMEOUT_MS 内仍没出画面、也没有报错，
    // 就切到下一个候选源；已是最后一个源则停止播放并提示。
    LaunchedEffect(currentUrl, retryNonce) {
        if (currentUrl == null) return@LaunchedEffect
        // A change of currentUrl or retryNonce cancels this coroutine while it waits and starts a
        // new one, so each source and each retry gets a full LOAD_TIMEOUT_MS of its own.
        delay(LOAD_TIMEOUT_MS)
        // everReady is per source. Once this source has shown a picture, the timeout does nothing
        // until a retry, a source switch or a channel change resets it.
        if (everReady || errorMsg != null) return@LaunchedEffect
        // Advancing here changes currentUrl, which restarts this effect for the next source; with
        // three candidates that all stay silent, the error appears after three timeouts, about 45
        // seconds in total.
        if (urlIndex < playUrlsState.value.size - 1) {
            urlIndex++
        } else {
            // Stopping the last player keeps it from loading on behind the error overlay.
            player?.stop()
            errorMsg = "加载超时（${LOAD_TIMEOUT_MS / 1000} 秒没出画面），可能是源不通或被墙，换个频道试试"
        }
    }

    // 数字键直选：每次按键重置 1s 计时，计时结束后播放第 n 个频道。
    LaunchedEffect(numberInput) {
        // Clearing the input at the end starts this effect again with an empty string, which
        // returns here at once.
        if (numberInput.isEmpty()) return@LaunchedEffect
        // Each new digit changes numberInput, which cancels this wait and starts it over, so the
        // channel is chosen one second after the last key.
        delay(1000)
        val n = numberInput.toIntOrNull()
        // Example: keys 1 then 2 give "12" and play the twelfth entry, index 11, if the list has
        // at least 12 channels; "0" or a number beyond the list size plays nothing and only clears
        // the input. Leading zeros parse away, so "007" selects entry 7.
        if (n != null && n in 1..playback.list.size) {
            viewModel.play(playback.list[n - 1], playback.list)
            sidebarOpen = false  // 数字键直选也自动收起侧栏，和点选频道行为一致
        }
        numberInput = ""
    }

    // 遥控按键处理
    //   - 数字 0-9：拼接台号直选（最多 4 位）。
    //   - 上/下、频道键、媒体上一个/下一个：换台（侧栏打开时不处理）。
    //   - 左/菜单：切换侧栏；右：收起侧栏，或在 TV 上换下一个源。
    //   - 确认：有错误时重试，否则切换播放控制栏显隐。
    //   - 播放/暂停键：控制播放。
    fun handleRemoteKey(keyCode: Int): Boolean {
        // Relies on KEYCODE_0 to KEYCODE_9 being consecutive in KeyEvent, so keyCode minus
        // KEYCODE_0 is the digit itself.
        if (keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9) {
            // Digits past the fourth are consumed but dropped, so the typed number stays at most
            // 9999.
            if (numberInput.length < 4) {
                numberInput = "$numberInput${keyCode - android.view.KeyEvent.KEYCODE_0}"
            }
            return true
        }
        // Returning true consumes the key; false lets it continue to the focused child, which is
        // how the sidebar list still gets up, down and confirm while it is open.
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP,
            android.view.KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Up calls playNext and down calls playPrev; with the sidebar open these keys
                // return false so they move focus within the channel list instead.
                if (sidebarOpen) {
                    false
                } else {
                    viewModel.playNext()
                    true
                }
            }

            android.view.KeyEvent.KEYCODE_DPAD_DOWN,
            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (sidebarOpen) {
                    false
                } else {
                    viewModel.playPrev()
                    true
                }
            }

            // Left toggles, so it both opens and closes the sidebar; because the root sees the key
            // in the preview pass before any sidebar row, left never reaches the list.
            android.view.KeyEvent.KEYCODE_DPAD_LEFT,
            android.view.KeyEvent.KEYCODE_MENU -> {
                sidebarOpen = !sidebarOpen
                true
            }

            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (sidebarOpen) {
                    sidebarOpen = false
                    true
                } else if (isTv && urlIndex < playUrls.size - 1) {
                    errorMsg = null
                    urlIndex += 1
                    true
                } else {
                    false
                }
            }

            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> {
                // With the sidebar open the confirm key is left to the focused channel row.
                if (sidebarOpen) {
                    false
                } else if (errorMsg != null) {
                    errorMsg = null
                    everReady = false
                    isBuffering = true
                    retryNonce += 1
                    true
                } else {
                    val pv = playerViewRef.value
                    if (pv == null) {
                        false
                    } else {
                        // Confirm toggles the PlayerView's built-in controller, which is why the
                        // view is kept in playerViewRef.
                        if (pv.isControllerFullyVisible) pv.hideController() else pv.showController()
                        true
                    }
                }
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Toggling playWhenReady pauses or resumes without stopping or releasing the
                // player.
                player?.let { it.playWhenReady = !it.playWhenReady }
                true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
                if (sidebarOpen) {
                    false
                } else {
                    viewModel.playNext()
                    true
                }
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                if (sidebarOpen) {
                    false
                } else {
                    viewModel.playPrev()
                    true
                }
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                player?.playWhenReady = true
                true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                player?.playWhenReady = false
                true
            }

            else -> false
        }
    }

    // 整个播放器区域是焦点入口
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // 焦点落在根 Box 上，onPreviewKeyEvent 才能收到遥控按键。
            .focusRequester(rootFocusRequester)
            .focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // Only key-down events are handled and key-up events pass through untouched; a
                // held key sends repeated key-down events, so holding up keeps changing channel.
                handleRemoteKey(ev.nativeKeyEvent.keyCode)
            },
    ) {
        when {
            // The null check here lets the else branch use channel and currentUrl as non-null.
            channel == null || currentUrl == null -> {
                // 没有选中频道或没有可播地址时，给个兜底引导返回。
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("没有选中频道", color = Color.White)
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(onClick = onBack) { Text("返回") }
                }
            }

            else -> {
                // 播放视图。setUseController(true) 开启内置控制栏。
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // The factory runs only once, so the update lambda is what attaches
                            // each newly built player to the same PlayerView after a source switch
                            // or retry.
                            this.player = player
                            useController = true
                            // PlayerView 及其子 View 不参与焦点，按键交给外层 Box 处理。
                            isFocusable = false
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            // Keeping the view lets the confirm key in handleRemoteKey show and
                            // hide its controller.
                            playerViewRef.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { v -> v.player = player },
                )

                // 顶部半透明工具栏。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .background(Color.Black.copy(alpha = .4f))
                        .padding(horizontal = if (isTv) 32.dp else 4.dp, vertical = if (isTv) 8.dp else 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This button calls onBack directly, while the remote's Back key first reaches
                    // the BackHandler above whenever the sidebar is open.
                    IconButton(
                        onClick = onBack,
                        // TV 上禁焦点，遥控按键统一由根 Box 处理。
                        modifier = Modifier.focusProperties { canFocus = !isTv }
                    ) {
                        Text("❮", color = Color.White)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            channel.name, color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The position is 1-based, so index 4 in a list of 10 shows as 5/10, and
                        // it is hidden for a single-channel list.
                        if (playback.list.size > 1) {
                            Text(
                                "第 ${playback.index + 1}/${playback.list.size} 个",
                                color = Color.White.copy(alpha = .7f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // 换源按钮：仅在有备用地址时显示，每按一次切到下一个地址，到底后禁用。
                    if (playUrls.size > 1) {
                        // With three candidates the button is enabled at indices 0 and 1 and
                        // disabled at 2; the onClick repeats the same bound check before
                        // advancing.
                        val canSwitchSource = urlIndex < playUrls.size - 1
                        IconButton(
                            onClick = {
                                if (urlIndex < playUrls.size - 1) {
                                    errorMsg = null
                                    urlIndex += 1
                                }
                            },
                            // TV 上禁焦点，遥控按键统一由根 Box 处理。
                            modifier = Modifier.focusProperties { canFocus = !isTv },
                            enabled = canSwitchSource,
                        ) {
                            // The content description gives the 1-based current source, such as
                            // 2/3 after one switch.
                            Icon(
                                Icons.Filled.SwapHoriz,
                                contentDescription = "换源（${urlIndex + 1}/${playUrls.size}）",
                                tint = Color.White,
                            )
                        }
                    }
                    IconButton(
                        onClick = { sidebarOpen = !sidebarOpen },
                        // TV 上禁焦点，遥控按键统一由根 Box 处理。
                        modifier = Modifier.focusProperties { canFocus = !isTv }
                    ) {
                        Text("＋", color = Color.White)
                    }
                    // These enabled bounds stop the toolbar from asking for a channel before the
                    // first or after the last; the remote keys call playPrev and playNext without
                    // such checks.
                    IconButton(
                        onClick = { viewModel.playPrev() },
                        // TV 上禁焦点，遥控按键统一由根 Box 处理。
                        modifier = Modifier.focusProperties { canFocus = !isTv },
                        enabled = playback.index > 0,
                    ) {
                        Text("▲", color = Color.White)
                    }
                    IconButton(
                        onClick = { viewModel.playNext() },
                        // TV 上禁焦点，遥控按键统一由根 Box 处理。
                        modifier = Modifier.focusProperties { canFocus = !isTv },
                        enabled = playback.index < playback.list.size - 1,
                    ) {
                        Text("▼", color = Color.White)
                    }
                }

                // 缓冲遮罩：视频 READY 前用一个转圈告诉用户“没死机”。
                if (isBuffering && errorMsg == null) {
                    // Hidden while an error is set, so the spinner and the error overlay never
                    // show together.
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp).align(Alignment.Center),
                        color = TVPilotColors.primary,
                    )
                }

                // 错误遮罩：错误在上、操作按钮在下，底部显示当前地址。
                errorMsg?.let { msg ->
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(msg, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Same reset as the confirm key in handleRemoteKey; keep the two in
                            // step when changing either.
                            Button(onClick = {
                                errorMsg = null
                                everReady = false
                                isBuffering = true
                                retryNonce += 1
                            }) { Text("重试当前源") }
                            // Each action is offered only when it can act: another source exists
                            // after urlIndex, or another channel exists after the current index.
                            if (urlIndex < playUrls.size - 1) {
                                OutlinedButton(onClick = {
                                    errorMsg = null
                                    urlIndex += 1
                                }) { Text("换下一源") }
                            }
                            if (playback.index < playback.list.size - 1) {
                                OutlinedButton(onClick = { viewModel.playNext() }) {
                                    Text("下一个频道")
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // The address is cut to 80 characters and then to two lines.
                        Text(
                            "地址：${currentUrl.take(80)}",
                            color = Color.White.copy(alpha = .6f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                        if (isTv) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "遥控器：确认=重试，上下=换台，右=换源",
                                color = TVPilotColors.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // 数字键直选反馈：屏幕顶部浮层，显示拼接中的台号和名称预览。1s 后自动起播。
                if (numberInput.isNotEmpty()) {
                    val targetIdx = numberInput.toIntOrNull()
                    // A name shows only when the typed number maps to an entry: "3" in a
                    // five-channel list shows the third channel's name, while "9" shows just the
                    // number.
                    val targetName = targetIdx?.let { playback.list.getOrNull(it - 1)?.name }
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = if (isTv) 88.dp else 64.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = .75f))
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                    ) {
                        Text(
                            text = if (targetName != null) "台号 $numberInput · $targetName"
                            else "台号 $numberInput",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }

                // 侧栏——只在 sidebarOpen=true 时渲染。
                if (sidebarOpen) {
                    // 点外部关闭：半透明可点击层盖住播放器区域，点击收起。
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = .4f))
                            .clickable { sidebarOpen = false },
                    )
                    // Selecting a channel plays it within the same list and closes the sidebar,
                    // and closing hands focus back to the root Box through the LaunchedEffect
                    // keyed on sidebarOpen.
                    ChannelSidebar(
                        list = playback.list,
                        currentIndex = playback.index,
                        testResults = uiState.testResults,
                        isTv = isTv,
                        onSelect = {
                            viewModel.play(it, playback.list)
                            sidebarOpen = false
                        },
                        onClose = { sidebarOpen = false },
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            // TV 上右侧留出边距
                            .padding(end = if (isTv) 24.dp else 0.dp),
                    )
                }
            }
        }
    }
}

/**
 * 右侧可滚动频道列表浮层。展开时滚动到当前频道并把焦点交给它。
 */
@Composable
private fun ChannelSidebar(
    list: List<Channel>,
    currentIndex: Int,
    testResults: Map<String, Boolean>,
    isTv: Boolean,
    onSelect: (Channel) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // 展开时把焦点投到当前台，方便从刚才看的台附近调台。
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, this runs each time the sidebar enters composition, and since it is only
    // composed while open, that is once per opening.
    LaunchedEffect(Unit) {
        // An index out of range, as with an empty list, skips both the scroll and the focus
        // request.
        if (currentIndex in list.indices) {
            // The scroll comes first because LazyColumn only composes visible rows, and the
            // current row's focusRequester is attached only once that row is on screen.
            listState.scrollToItem(currentIndex)
            focusRequester.requestFocus()
        }
    }
    // The fixed 320 dp width leaves the rest of the screen to the scrim behind the sidebar.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(Color(0xF2000000))  // 半透明黑底
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {},  // 拦点击透传
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "频道列表",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${list.size} 个",
                color = Color.White.copy(alpha = .6f),
                style = MaterialTheme.typography.bodySmall,
            )
            // 关闭按钮加焦点边框，遥控器选中时可见。
            IconButton(
                onClick = onClose,
                modifier = Modifier.tvFocusBorder(CircleShape),
            ) { Text("－", color = Color.White) }
        }
        HorizontalDivider(color = Color.White.copy(alpha = .15f))
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keys must be unique within a LazyColumn, so each row is keyed by id and url
            // together; the view model's test result for the URL wins, and the channel's own
            // testOk is used only when the map has no entry.
            itemsIndexed(list, key = { _, c -> "${c.id}:${c.url}" }) { idx, ch ->
                ChannelItem(
                    channel = ch,
                    index = idx,
                    isCurrent = idx == currentIndex,
                    // 播放器侧栏不显示延迟徽章。
                    latency = null,
                    focusRequester = if (idx == currentIndex) focusRequester else null,
                    onClick = { onSelect(ch) },
                    isTv = isTv,
                    testOk = testResults[ch.url] ?: ch.testOk,
                )
            }
        }
    }
}

/*
 * Drives the whole app through its UI under Robolectric on a tall screen qualifier. A FreshApp
 * rule wraps the compose rule that launches MainActivity, and each test starts after the first
 * sync. Tests act through clicks, text input, remote key presses and the back dispatcher, then
 * wait with await on conditions over the view model's uiState, backStack and playback. Some cases
 * serve playlists from a local server or insert rows straight into the channel DAO to set up data
 * the UI alone cannot create.
 */
package com.fendato.tvpilot

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fendato.tvpilot.iptv.PlaylistRepository
import com.fendato.tvpilot.iptv.ProxyConfig
import com.fendato.tvpilot.iptv.ProxyStore
import com.fendato.tvpilot.iptv.ProxyType
import com.fendato.tvpilot.ui.HomeTab
import com.fendato.tvpilot.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs as a user reaches them: MainActivity launched by Robolectric, TVPilotApp() and its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1400dp")
class AppJobsTest {
    /**
     * order = 0 makes FreshApp the outer rule, so it applies before the activity starts and
     * finishes after it closes.
     */
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters because the activity exists only once the rule has launched it. state
     * reads uiState.value again on every use, so each await check sees the latest value.
     */
    private val vm get() = compose.activity.appViewModel()
    private val state get() = vm.uiState.value

    /**
     * Each test begins only after awaitFirstSync returns.
     */
    @Before
    fun firstSync() = vm.awaitFirstSync()

    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Waiting for idle after the click lets the UI recompose before the next lookup.
     */
    private fun click(t: String) = text(t).performClick().also { compose.waitForIdle() }
    /**
     * Returns false on no match instead of failing, and accepts several matches where
     * onNodeWithText would throw.
     */
    private fun shows(t: String, substring: Boolean = false) =
        compose.onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Text fields in composition order. On the settings screen, 0 and 1 are the source name and
     * URL, and 2 to 5 are proxy host, port, user and password.
     */
    private fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * A tab counts as open only once the tab has switched and its list has finished loading. Then
     * the UI is given time to catch up.
     */
    private fun openTab(label: String, tab: HomeTab) {
        click(label)
        await("tab $tab") { state.tab == tab && !state.isLoadingList }
        compose.waitForIdle()
    }

    @Test
    fun startShowsHomeInPortraitAndBackPopsTheStack() {
        // The activity asks for portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.activity.requestedOrientation)
        text("TVPilot").assertIsDisplayed()
        compose.onNodeWithContentDescription("直播源设置").performClick()
        compose.waitForIdle()
        assertEquals(Screen.Sources, vm.backStack.last())
        text("版本 ${BuildConfig.VERSION_NAME}").assertIsDisplayed()
        // System back goes through the root BackHandler and leaves only Home on the stack.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(listOf(Screen.Home), vm.backStack.toList())
    }

    @Test
    fun theMessageShowsInASnackbarAndIsThenCleared() {
        // In this environment the first sync ends with a 拉取失败 message, which the test relies on.
        val message = state.message!!
        assertTrue(message.startsWith("拉取失败"))
        await("the snackbar") { shows(message) }
        // Moving the compose clock 5 seconds ahead lets the snackbar time out, after which the
        // effect clears the message.
        compose.mainClock.advanceTimeBy(5_000)
        await("the message to clear") { state.message == null }
    }

    @Test
    fun tabsAndCategoriesChooseTheList() {
        text("聚合").assertIsDisplayed()
        // All eight other tab labels must be visible together at this screen size.
        listOf("北邮", "高清", "咪咕", "国内", "全球", "IPv6", "收藏", "最近").forEach { text(it).assertIsDisplayed() }
        openTab("北邮", HomeTab.IVI)
        text("CCTV-1 高清").assertIsDisplayed()
        click("卫视")
        // The IVI list holds 24 channels in 卫视 and 49 in total.
        await("the group") { state.selectedCategory == "卫视" && state.channels.size == 24 }
        compose.waitForIdle()
        assertTrue(shows("北京卫视") && !shows("CCTV-1 高清"))
        click("全部")
        await("all groups") { state.selectedCategory == null && state.channels.size == 49 }
    }

    @Test
    fun searchFiltersAllSourcesAndClears() {
        compose.onNodeWithContentDescription("搜索频道").performClick()
        field(0).performTextInput("湖南")
        // The names are sorted before comparing so the list order does not matter. Only the two
        // 湖南卫视 entries match.
        await("the search") { state.channels.map { it.name }.sorted() == listOf("湖南卫视", "湖南卫视高清") }
        compose.onNodeWithContentDescription("清空搜索").performClick()
        await("the cleared search") { state.searchQuery.isEmpty() }
        // Typed and cleared at once on 收藏, over a large list: the search's load ends after the cleared list and
        // must not replace it.
        runBlocking { vm.channelDao.insertAll(List(30_000) { channel("Channel $it", "http://a/$it", source = "global") }) }
        openTab("收藏", HomeTab.FAVORITES)
        // The query is set and cleared with no idle in between.
        vm.run { setSearchQuery("湖南"); setSearchQuery("") }
        // The test waits a second of wall time for the late load, then checks that the cleared,
        // empty favourites list still stands.
        val later = System.nanoTime() + 1_000_000_000
        await("a second") { System.nanoTime() > later }
        assertEquals(emptyList<String>(), state.channels.map { it.name })
    }

    @Test
    fun hdOnlyAndWorkingOnlyFilterTheShownList() {
        // Later checks show Plain passing the test and News HD failing it.
        val server = playlistServer(listOf("News HD", "Plain"), playable = setOf(1))
        vm.addSource("Mine", server.url("/list.m3u").toString()) {}
        await("the source") { state.sources.singleOrNull()?.channelCount == 2 }
        vm.selectCustomSource(state.sources.single())
        await("its list") { state.channels.size == 2 }
        click("测速")
        await("the test") { state.testing?.done == 2 }
        // The player's sidebar marks the list it was opened from the same way.
        click("News HD")
        await("the player") { vm.backStack.last() == Screen.Player }
        // ＋ opens the player's channel sidebar and － closes it again.
        click("＋")
        assertTrue(shows("✓") && shows("✗"))
        click("－")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        // A channel whose passing result is stored in its row only, as after a restart.
        val source = PlaylistRepository.customSource(state.sources.single().id)
        runBlocking { vm.channelDao.insertAll(listOf(channel("Stored", "http://a/stored", source = source, testOk = true))) }
        // Stored has no result from this run, so its ✓ comes only from testOk in its row.
        vm.reloadChannels()
        await("the stored channel") { state.channels.size == 3 }
        compose.waitForIdle()
        assertTrue(shows("✓") && shows("✗"))
        click("只看高清")
        // Plain has no quality label, so the HD filter drops it.
        assertTrue(shows("News HD") && !shows("Plain"))
        click("只看高清")
        click("只看可播")
        // News HD failed the run and is hidden. Plain passed it, and Stored passes on its stored
        // value alone.
        assertTrue(!shows("News HD") && shows("Plain") && shows("Stored"))
        server.shutdown()
    }

    @Test
    fun favouritesAreMarkedAndListed() {
        openTab("北邮", HomeTab.IVI)
        // The first 收藏 button belongs to the first row, CCTV-1 高清.
        compose.onAllNodesWithContentDescription("收藏")[0].performClick()
        await("the favourite") { state.favoriteUrls == setOf("http://ivi.bupt.edu.cn/hls/cctv1hd.m3u8") }
        compose.onNodeWithContentDescription("取消收藏").assertIsDisplayed()
        openTab("收藏", HomeTab.FAVORITES)
        assertEquals(listOf("CCTV-1 高清"), state.channels.map { it.name })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun tappingAChannelPlaysItAndBackReturnsHome() {
        openTab("北邮", HomeTab.IVI)
        click("CCTV-1 高清")
        await("the player") { vm.backStack.last() == Screen.Player && vm.playback.value.current?.name == "CCTV-1 高清" }
        compose.waitForIdle()
        text("第 1/49 个").assertIsDisplayed()
        // The sidebar lists the same channels; nothing listens on the IVI host here, so the error overlay follows.
        click("＋")
        assertTrue(shows("频道列表") && shows("49 个"))
        click("－")
        await("the error overlay") { shows("重试当前源") }
        // Remote keys: up plays the next channel; digits pick a channel by number after a second.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        await("the next channel") { vm.playback.value.index == 1 }
        // The digit waits for more input. Moving the clock past a second commits it, and channel 3
        // is index 2 because the index is zero-based.
        compose.onRoot().performKeyInput { pressKey(Key.Three) }
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(1_100)
        await("channel 3") { vm.playback.value.index == 2 }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(Screen.Home, vm.backStack.last())
        openTab("最近", HomeTab.RECENT)
        // Recent lists channels newest first: index 2 after the digit, then index 1 after up, then
        // index 0 from the tap.
        assertEquals(listOf("CCTV-5 高清", "CCTV-3 高清", "CCTV-1 高清"), state.channels.map { it.name })
    }

    @Test
    fun customSourcesAreAddedOpenedAndLeft() {
        val server = playlistServer(listOf("Mine 1", "Mine 2"))
        compose.onNodeWithContentDescription("直播源设置").performClick()
        compose.waitForIdle()
        field(0).performTextInput("My list")
        field(1).performTextInput(server.url("/list.m3u").toString())
        click("添加源")
        // 2 个频道 is matched as part of the source's status line.
        await("the source") { shows("已添加") && shows("2 个频道", substring = true) }
        click("打开")
        await("its list") { state.customSourceName == "My list" && state.channels.size == 2 }
        assertEquals(Screen.Home, vm.backStack.last())
        compose.onNodeWithContentDescription("关闭自定义源").performClick()
        // Closing the custom source leaves home on the GUOVIN tab.
        await("the built-in tab") { state.customSourceId == null && state.tab == HomeTab.GUOVIN }
        server.shutdown()
    }

    @Test
    fun proxySettingsAreSavedAndKept() {
        compose.onNodeWithContentDescription("直播源设置").performClick()
        compose.waitForIdle()
        click("SOCKS5")
        field(2).performTextInput("proxy.example")
        field(3).performTextInput("1080")
        field(4).performTextInput("me")
        field(5).performTextInput("secret")
        click("保存代理")
        val saved = ProxyConfig(ProxyType.SOCKS5, "proxy.example", 1080, "me", "secret")
        // Saving updates ProxyStore at once and writes the host to the tvpilot_proxy preferences.
        assertEquals(saved, ProxyStore.current())
        assertEquals("proxy.example", app.getSharedPreferences("tvpilot_proxy", Context.MODE_PRIVATE).getString("host", null))
        assertTrue(shows("代理已保存"))
    }
}

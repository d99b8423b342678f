/*
 * Drives TVPilotViewModel through its background jobs: the first sync and later syncs of built-in
 * lists, refreshing all sources, channel testing, adding and removing custom sources, and playback
 * with recents. Each test gets its ViewModel from a private ViewModelStore that is cleared
 * afterwards, while FreshApp resets the database singleton and proxy around it. Most tests first
 * call started(), which waits until the first sync settles with 49 IVI channels and its list load
 * has ended. Custom sources point at a local playlistServer, and every step is awaited on the main
 * looper before the test asserts.
 */
package com.fendato.tvpilot

import android.content.Context
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.fendato.tvpilot.data.PlaylistSource
import com.fendato.tvpilot.iptv.PlaylistRepository
import com.fendato.tvpilot.ui.HomeTab
import com.fendato.tvpilot.ui.TVPilotViewModel
import com.fendato.tvpilot.ui.addSourceAndSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that run in TVPilotViewModel, made by TVPilotViewModelFactory over the TVPilotApp that Robolectric starts. */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    @get:Rule
    val fresh = FreshApp()

    /**
     * A bare ViewModelStoreOwner gives each test a ViewModel outside any activity; viewModelOf
     * returns the same instance for as long as this store lives.
     */
    private val owner = object : ViewModelStoreOwner {
        override val viewModelStore = ViewModelStore()
    }

    /**
     * Clearing the store clears the ViewModel and its jobs before FreshApp's reset in after().
     */
    @After
    fun clear() = owner.viewModelStore.clear()

    private fun started(): TVPilotViewModel = viewModelOf(owner).also { it.awaitFirstSync() }

    /**
     * The "pending" sentinel tells "callback not yet run" apart from success, which addSource
     * reports as null. single() requires that no other source exists.
     */
    private fun TVPilotViewModel.addAndOpen(url: String): PlaylistSource {
        var done: String? = "pending"
        addSource("Mine", url) { done = it }
        await("the source to be added") { done != "pending" }
        assertNull(done)
        val source = runBlocking { sourceDao.getAllOnce() }.single()
        selectCustomSource(source)
        await("its channels") { uiState.value.channels.isNotEmpty() && !uiState.value.isLoadingList }
        return source
    }

    @Test
    fun firstSyncFetchesInOrderAndStopsAtTheFirstFailure() {
        // No started() here, because the first sync itself is under test.
        val vm = viewModelOf(owner)
        val seen = mutableListOf<Pair<Boolean, String?>>()
        // Main.immediate collects each emission as it is set, so seen keeps passing messages that
        // the final state no longer holds.
        val watch = CoroutineScope(Dispatchers.Main.immediate).launch { vm.uiState.collect { seen += it.isFirstSync to it.message } }
        await("the first sync") { vm.uiState.value.message?.startsWith("拉取失败") == true }
        watch.cancel()
        assertTrue(seen.any { it.first && it.second == "北邮列表已就绪（49 个频道），正在拉高清列表…" })
        assertTrue(seen.last().second!!.contains("raw.githubusercontent.com"))
        assertFalse(vm.uiState.value.isFirstSync)
        // Nothing after the failing list was fetched, and no automatic test follows a failure.
        assertEquals(0, runBlocking { vm.channelDao.countBySource("guovin") })
        // The list load must end before testing is checked, so a missing test is not merely one
        // that has not started yet.
        await("the list") { !vm.uiState.value.isLoadingList }
        assertNull(vm.uiState.value.testing)
    }

    @Test
    fun anUpdateOverAnOlderDatabaseStartsOverWithTheFirstSync() {
        // Makes a version-3 database with a favorites table before the app opens it; started()
        // passing shows the app still reaches a full first sync over it.
        app.openOrCreateDatabase("tvpilot.db", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE favorites (url TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL)")
            it.version = 3
        }
        started()
    }

    @Test
    fun laterStartsSyncOnlyTheMissingBuiltinsThenShowTheList() {
        // An existing guovin channel makes this a later start rather than a first sync, so only
        // the missing IVI list is fetched.
        runBlocking { app.database.channelDao().insertAll(listOf(channel("Kept", "http://a/kept", source = "guovin"))) }
        val vm = viewModelOf(owner)
        await("the missing lists") { vm.uiState.value.message == "已补齐新播放源：北邮" }
        await("the list") { vm.uiState.value.channels.map { it.name } == listOf("Kept") }
        assertFalse(vm.uiState.value.isFirstSync)
        assertEquals(49, runBlocking { vm.channelDao.countBySource("ivi") })
    }

    @Test
    fun refreshAllReportsEachFailedSourceAndSyncsTheCustomOnes() {
        // names is read at every request, so adding C after the first fetch gives the refresh
        // three channels.
        val names = mutableListOf("A", "B")
        val server = playlistServer(names)
        val vm = started()
        val source = vm.addAndOpen(server.url("/list.m3u").toString())
        names += "C"
        vm.refreshAll()
        await("the refresh") { vm.uiState.value.message?.startsWith("部分源更新失败") == true }
        val message = vm.uiState.value.message!!
        assertTrue(message.contains("高清：") && message.contains("全球："))
        assertFalse(message.contains("北邮") || message.contains("Mine"))
        assertFalse(vm.uiState.value.isSyncing)
        // The custom source now counts 3 channels, which shows it was synced again even though
        // other sources failed.
        assertEquals(3, runBlocking { vm.sourceDao.getAllOnce() }.single { it.id == source.id }.channelCount)
        server.shutdown()
    }

    @Test
    fun testCurrentListRecordsResultsAndTheAutomaticTestCoversTheBuiltins() {
        // Stream 0 answers #EXTM3U and stream 1 gets a 404, so the test expects 1 of 2 to pass.
        val server = playlistServer(listOf("Good", "Bad"), playable = setOf(0))
        val vm = started()
        vm.addAndOpen(server.url("/list.m3u").toString())
        vm.testCurrentList()
        await("the test") { vm.uiState.value.message == "测完 2 个频道，1 个能通" }
        // sortedBy on a Boolean puts false first, so "Good" comes first.
        val (good, bad) = vm.uiState.value.channels.sortedBy { it.name != "Good" }
        assertEquals(mapOf(good.url to true, bad.url to false), vm.uiState.value.testResults)
        assertEquals(2, vm.uiState.value.testing!!.done)
        val stored = runBlocking { vm.channelDao.getByUrl(good.url)!! }
        assertTrue(stored.testOk == true && stored.testedAt != null)
        assertEquals(false, runBlocking { vm.channelDao.getByUrl(bad.url)!!.testOk })

        // After a first sync, every built-in channel but the global ones is tested (here: IVI, none reachable).
        vm.autoTestAfterFirstSync()
        await("the automatic test") { vm.uiState.value.message == "测完 49 个频道，0 个能通" }
        server.shutdown()
    }

    @Test
    fun testCurrentListSaysSoWhenTheListIsEmpty() {
        val vm = started()
        // Favorites is empty in a fresh database. testCurrentList sets its message at once, so it
        // is asserted without await.
        vm.selectTab(HomeTab.FAVORITES)
        await("the empty tab") { vm.uiState.value.tab == HomeTab.FAVORITES && !vm.uiState.value.isLoadingList }
        vm.testCurrentList()
        assertEquals("当前列表没有频道可测", vm.uiState.value.message)
    }

    @Test
    fun addSourceChecksTheUrlAndLeavesNothingBehindWhenTheFetchFails() {
        val server = playlistServer(emptyList())
        val vm = started()
        val results = mutableListOf<String?>()
        runBlocking {
            // The ftp URL is rejected by its scheme before any fetch, and the second URL gets a
            // 404. Neither leaves a source row behind.
            vm.addSourceAndSync("x", "ftp://example/list.m3u") { results += it }
            vm.addSourceAndSync("Broken", server.url("/missing.m3u").toString()) { results += it }
        }
        assertEquals(listOf("地址须以 http:// 或 https:// 开头", "拉取失败：HTTP 404"), results)
        assertTrue(runBlocking { vm.sourceDao.getAllOnce() }.isEmpty())
        server.shutdown()
    }

    @Test
    fun customSourcesAreRefreshedOpenedAndRemoved() {
        val names = mutableListOf("A")
        val server = playlistServer(names)
        val vm = started()
        val source = vm.addAndOpen(server.url("/list.m3u").toString())
        assertEquals("Mine", vm.uiState.value.customSourceName)
        names += "B"
        var done: String? = "pending"
        vm.refreshSource(source) { done = it }
        // Waiting for 2 channels shows the refresh fetched the list again and picked up B.
        await("the refresh") { done == null && vm.uiState.value.channels.size == 2 }
        vm.removeSource(source)
        await("the removal") { vm.uiState.value.sources.isEmpty() && vm.uiState.value.customSourceId == null }
        assertEquals(HomeTab.GUOVIN, vm.uiState.value.tab)
        assertEquals(0, runBlocking { vm.channelDao.countBySource(PlaylistRepository.customSource(source.id)) })
        server.shutdown()
    }

    @Test
    fun playingRecordsRecentsKeepsThirtyAndPrefersWorkingFallbacks() {
        val vm = started()
        runBlocking {
            // These two channels from other sources share a name. The last play is expected to
            // list them as fallbacks, with the testOk one first.
            vm.channelDao.insertAll(
                listOf(
                    channel("CCTV-1 高清", "http://a/failed", source = "fmhd", testOk = false),
                    channel("CCTV-1 高清", "http://a/works", source = "fmitv", testOk = true),
                ),
            )
        }
        vm.selectTab(HomeTab.IVI)
        await("the IVI list") { vm.uiState.value.channels.size == 49 }
        val list = vm.uiState.value.channels
        (list.take(31) + list[0]).forEach { ch ->
            vm.play(ch, list)
            await("${ch.name} to play") { vm.recent.value.firstOrNull()?.url == ch.url }
        }
        assertEquals(30, vm.recent.value.size)
        assertEquals(listOf("http://a/works", "http://a/failed"), vm.playback.value.fallbackUrls.map { it.url })
        // At index 0, playPrev leaves the index at 0.
        vm.playPrev()
        assertEquals(0, vm.playback.value.index)
        vm.playNext()
        await("the next channel") { vm.playback.value.index == 1 }
        vm.selectTab(HomeTab.RECENT)
        // After playNext plays list[1], it heads the recent tab as the newest entry.
        await("the recent tab") { vm.uiState.value.channels.firstOrNull()?.url == list[1].url }
    }
}

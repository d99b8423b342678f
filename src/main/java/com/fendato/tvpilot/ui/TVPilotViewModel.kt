/*
 * Holds the home screen, playlist sync, channel testing, favorites, recents and playback state,
 * backed by the app database's DAOs. On creation it starts collecting favorites, recents and
 * sources. If the channel table is empty it runs a first full sync of the built-in sources;
 * otherwise it fills in only the built-in sources that have no rows, then reloads. Screen actions
 * update the HomeUiState flow and call reloadChannels, which re-queries the database for the
 * current search, custom source, category or tab. Playback goes through play, playNext and
 * playPrev, which map virtual favorite and recent rows back to stored channels and attach
 * same-name fallback URLs.
 */
package com.fendato.tvpilot.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.tvpilot.TVPilotApp
import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.data.Favorite
import com.fendato.tvpilot.data.PlaylistSource
import com.fendato.tvpilot.data.Recent
import com.fendato.tvpilot.iptv.PlaylistRepository
import com.fendato.tvpilot.iptv.ProxyConfig
import com.fendato.tvpilot.iptv.ProxyStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Upper bound on how many channels of the displayed list testCurrentList hands to runBatchTestAll;
 * a 1200-channel list tests its first 300.
 */
private const val TEST_BATCH_LIMIT = 300
/**
 * Upper bound on the pool autoTestAfterFirstSync tests; when the pool is larger, the rows cut are
 * the ones from sources later in its concatenation order.
 */
private const val AUTO_TEST_LIMIT = 2500

/**
 * Takes the application object only to reach its database; every DAO below comes from that one
 * database instance.
 */
class TVPilotViewModel(private val app: TVPilotApp) : ViewModel() {

    internal val db = app.database
    internal val channelDao = db.channelDao()
    private val favoriteDao = db.favoriteDao()
    private val recentDao = db.recentDao()
    internal val sourceDao = db.playlistSourceDao()

    /**
     * Internal, so code elsewhere in the module can write it; screens read the StateFlow below.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    internal val _favorites = MutableStateFlow<List<Favorite>>(emptyList())
    val favorites: StateFlow<List<Favorite>> = _favorites.asStateFlow()

    internal val _recent = MutableStateFlow<List<Recent>>(emptyList())
    val recent: StateFlow<List<Recent>> = _recent.asStateFlow()

    // 全局播放器状态。
    private val _playback = MutableStateFlow(PlaybackState())
    val playback: StateFlow<PlaybackState> = _playback.asStateFlow()

    /**
     * Kept so testCurrentList and autoTestAfterFirstSync can refuse to start while a test run is
     * still active.
     */
    private var testJob: Job? = null
    /**
     * The current reloadChannels coroutine, kept so the next call can cancel it.
     */
    private var reloadJob: Job? = null

    init {
        // Each collector receives this view model; the three collections run for the whole
        // lifetime of viewModelScope.
        viewModelScope.launch { favoriteDao.getAll().collect(FavoritesCollector(this@TVPilotViewModel)) }
        viewModelScope.launch { recentDao.getAll().collect(RecentCollector(this@TVPilotViewModel)) }
        viewModelScope.launch { sourceDao.getAll().collect(SourcesCollector(this@TVPilotViewModel)) }

        viewModelScope.launch {
            // An empty channel table means nothing has been synced yet, so the full first sync
            // runs; otherwise only built-in sources with no rows are fetched.
            val count = channelDao.countAll()
            if (count == 0) {
                firstSync()
            } else {
                // 已经有旧数据：补齐新增的播放源，再展示。
                syncMissingBuiltins()
                reloadChannels()
            }
        }
    }

    /** 推入导航栈。 */
    fun push(screen: Screen) {
        backStack.add(screen)
    }

    // ====== 网络代理 ======
    val proxyConfig: StateFlow<ProxyConfig> = ProxyStore.config
    /**
     * Saving goes straight to ProxyStore, whose config flow is what proxyConfig exposes, so
     * observers see the change from there.
     */
    fun saveProxy(config: ProxyConfig) {
        ProxyStore.save(config)
    }

    // ====== 导航栈 ======
    // 用一个简单的内存栈来管理页面。
    val backStack: SnapshotStateList<Screen> = mutableStateListOf<Screen>(Screen.Home)

    fun pop() {
        // The Home entry at the bottom is never removed, so going back on the root screen does
        // nothing here.
        if (backStack.size > 1) backStack.removeLast()
    }

    /**
     * 为数据库里还没有频道的内置源补拉列表。
     */
    private suspend fun syncMissingBuiltins() {
        // Display names of sources that actually got filled, used for the single summary message
        // at the end.
        val added = mutableListOf<String>()

        suspend fun sync(source: String, url: String, name: String) {
            try {
                // Only a source with zero stored rows is fetched, so a source that already has
                // channels is not refetched here; any exception, from the network or the database,
                // is swallowed per source.
                if (channelDao.countBySource(source) == 0) {
                    PlaylistRepository.syncSource(db, source, url)
                    added += name
                }
            } catch (_: Exception) {
                // 网络失败不影响其他源。
            }
        }

        // 先补「北邮」源。
        try {
            // The ivi source uses its own syncIvi call instead of a URL, but follows the same
            // zero-rows rule and also ignores failures.
            if (channelDao.countBySource("ivi") == 0) {
                PlaylistRepository.syncIvi(db)
                added += "北邮"
            }
        } catch (_: Exception) {
        }

        sync("fmhd", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/index.m3u", "高清")
        sync("fmitv", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/itv.m3u", "咪咕")
        sync("fmv6", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/ipv6.m3u", "IPv6")
        sync("guovin", "https://raw.githubusercontent.com/sample-dev/iptv-api/gd/output/result.m3u", "聚合")
        sync("cn", "https://iptv-org.github.io/iptv/countries/cn.m3u", "国内")
        sync("global", "https://iptv-org.github.io/iptv/index.m3u", "全球")

        // With nothing added, any existing message is left untouched.
        if (added.isNotEmpty()) {
            _uiState.update { it.copy(message = "已补齐新播放源：${added.joinToString("、")}") }
        }
    }

    private suspend fun firstSync() {
        // isFirstSync marks the initial loading state, while the messages below report progress
        // step by step.
        _uiState.update { it.copy(isFirstSync = true, message = null) }
        // 串行拉取内置源：北邮 → 高清 → 咪咕 → IPv6 → 聚合 → 国内 → 全球，每完成一步更新提示。
        var success = false
        // All seven fetches share one try, so the first failure skips every later source; the
        // error text then replaces the progress message, and the counts of sources that did finish
        // are not shown.
        try {
            // also runs after each fetch returns and turns its channel count into the next
            // progress message; for example, 120 channels from ivi appear in the first step's
            // text.
            val iviCount = PlaylistRepository.syncIvi(db).also {
                _uiState.update { s -> s.copy(message = "北邮列表已就绪（$it 个频道），正在拉高清列表…") }
            }
            val fmHdCount = PlaylistRepository.syncSource(db, "fmhd", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/index.m3u").also {
                _uiState.update { s -> s.copy(message = "高清列表已拉取（$it 个频道），正在拉咪咕列表…") }
            }
            val fmItvCount = PlaylistRepository.syncSource(db, "fmitv", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/itv.m3u").also {
                _uiState.update { s -> s.copy(message = "咪咕列表已拉取（$it 个频道），正在拉 IPv6 列表…") }
            }
            val fmV6Count = PlaylistRepository.syncSource(db, "fmv6", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/ipv6.m3u").also {
                _uiState.update { s -> s.copy(message = "IPv6 列表已拉取（$it 个频道），正在拉聚合列表…") }
            }
            val guovinCount = PlaylistRepository.syncSource(db, "guovin", "https://raw.githubusercontent.com/sample-dev/iptv-api/gd/output/result.m3u").also {
                _uiState.update { s -> s.copy(message = "聚合列表已拉取（$it 个频道），正在拉国内列表…") }
            }
            val cnCount = PlaylistRepository.syncSource(db, "cn", "https://iptv-org.github.io/iptv/countries/cn.m3u").also {
                _uiState.update { s -> s.copy(message = "国内列表已拉取（$it 个频道），正在拉全球列表…") }
            }
            val globalCount = PlaylistRepository.syncSource(db, "global", "https://iptv-org.github.io/iptv/index.m3u")
            // Set only when every fetch returned, which is what gates the automatic test below.
            success = true
            _uiState.update {
                it.copy(
                    isFirstSync = false,
                    message = "列表已就绪：北邮 $iviCount · 高清 $fmHdCount · 咪咕 $fmItvCount · IPv6 $fmV6Count · 聚合 $guovinCount · 国内 $cnCount · 全球 $globalCount（个）"
                )
            }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(isFirstSync = false, message = "拉取失败：${e.message ?: "网络错误"}，点右上角刷新重试")
            }
        }
        // Runs on both success and failure, so any sources that did finish are shown.
        reloadChannels()
        // 首次拉取成功后自动测速。
        if (success) autoTestAfterFirstSync()
    }

    /**
     * 手动刷新所有源。逐个拉取，遇网络异常不中断其他源，
     * 完成后统一提示成功/失败信息。
     */
    fun refreshAll() {
        // A second tap while a refresh is running is dropped instead of starting a parallel sync.
        if (_uiState.value.isSyncing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true, message = null) }
            val errs = mutableListOf<String>()
            // Each source has its own try, unlike firstSync, so one failure is recorded in errs
            // and the rest still run.
            try { PlaylistRepository.syncIvi(db) } catch (e: Exception) { errs += "北邮：${e.message ?: "失败"}" }
            try { PlaylistRepository.syncSource(db, "fmhd", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/index.m3u") } catch (e: Exception) { errs += "高清：${e.message ?: "失败"}" }
            try { PlaylistRepository.syncSource(db, "fmitv", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/itv.m3u") } catch (e: Exception) { errs += "咪咕：${e.message ?: "失败"}" }
            try { PlaylistRepository.syncSource(db, "fmv6", "https://raw.githubusercontent.com/example-user/live/main/tv/m3u/ipv6.m3u") } catch (e: Exception) { errs += "IPv6：${e.message ?: "失败"}" }
            try { PlaylistRepository.syncSource(db, "guovin", "https://raw.githubusercontent.com/sample-dev/iptv-api/gd/output/result.m3u") } catch (e: Exception) { errs += "聚合：${e.message ?: "失败"}" }
            try { PlaylistRepository.syncSource(db, "cn", "https://iptv-org.github.io/iptv/countries/cn.m3u") } catch (e: Exception) { errs += "国内：${e.message ?: "失败"}" }
            try { PlaylistRepository.syncSource(db, "global", "https://iptv-org.github.io/iptv/index.m3u") } catch (e: Exception) { errs += "全球：${e.message ?: "失败"}" }
            // User-added sources sync under the key from customSource(id); updateSync stores the
            // time and count only when that fetch succeeded.
            sourceDao.getAllOnce().forEach { ps ->
                try {
                    val count = PlaylistRepository.syncSource(db, PlaylistRepository.customSource(ps.id), ps.url)
                    sourceDao.updateSync(ps.id, System.currentTimeMillis(), count)
                } catch (e: Exception) { errs += "${ps.name}：${e.message ?: "失败"}" }
            }
            _uiState.update {
                it.copy(
                    isSyncing = false,
                    message = if (errs.isEmpty()) "列表已更新到最新" else "部分源更新失败：${errs.joinToString("；")}"
                )
            }
            // The list is reread only after every source has been attempted.
            reloadChannels()
        }
    }

    fun selectTab(tab: HomeTab) {
        // Changing tab also drops any custom source, category and search, so the new tab starts
        // unfiltered.
        _uiState.update { it.copy(tab = tab, customSourceId = null, customSourceName = null, selectedCategory = null, searchQuery = "") }
        reloadChannels()
    }

    fun selectCustomSource(source: PlaylistSource) {
        // While customSourceId is set, reloadChannels shows this source instead of the tab, unless
        // a search is active.
        _uiState.update { it.copy(customSourceId = source.id, customSourceName = source.name, selectedCategory = null, searchQuery = "") }
        reloadChannels()
    }

    fun clearCustomSource() {
        _uiState.update { it.copy(customSourceId = null, customSourceName = null) }
        // Falls back to the GUOVIN tab, which also reloads the list.
        selectTab(HomeTab.GUOVIN)
    }

    fun selectCategory(category: String?) {
        _uiState.update { it.copy(selectedCategory = category) }
        reloadChannels()
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        reloadChannels()
    }

    fun toggleWorkingOnly() {
        // Only the flag flips; the channel list is not reloaded.
        _uiState.update { it.copy(workingOnly = !it.workingOnly) }
    }

    fun toggleHdOnly() {
        _uiState.update { it.copy(hdOnly = !it.hdOnly) }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /** 根据当前标签、分类和搜索条件从数据库重新读取频道。 */
    fun reloadChannels() {
        // A newer load replaces one still running, so an older, slower query can't land after it.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingList = true) }
            // The filters are read after isLoadingList is set, so this load uses the tab,
            // category and query as they are now.
            val s = _uiState.value
            // A whitespace-only query counts as empty, so it does not switch to search mode.
            val query = s.searchQuery.trim()
            var categoriesResult: List<String> = emptyList()
            suspend fun loadSource(source: String): List<Channel> {
                // Categories are filled only on this path; search, favorites and recent results
                // leave the category list empty.
                categoriesResult = channelDao.getGroups(source)
                return if (s.selectedCategory != null) {
                    channelDao.getBySourceAndGroup(source, s.selectedCategory)
                } else {
                    channelDao.getBySource(source)
                }
            }
            // Search comes first and runs across all sources, ignoring the category; a selected
            // custom source comes next, then the tab.
            val list = when {
                query.isNotEmpty() -> channelDao.search(query)
                s.customSourceId != null -> {
                    val source = PlaylistRepository.customSource(s.customSourceId)
                    loadSource(source)
                }
                else -> when (s.tab) {
                    HomeTab.IVI -> loadSource("ivi")
                    HomeTab.FM_HD -> loadSource("fmhd")
                    HomeTab.FM_ITV -> loadSource("fmitv")
                    HomeTab.GUOVIN -> loadSource("guovin")
                    HomeTab.CN -> loadSource("cn")
                    HomeTab.GLOBAL -> loadSource("global")
                    HomeTab.FM_V6 -> loadSource("fmv6")
                    // Favorites and recents become virtual Channel rows with id -1 and source
                    // favorite or recent, which resolveChannel maps back to stored rows by URL
                    // when played; they come from the current flow values, not a database query.
                    HomeTab.FAVORITES -> _favorites.value.map { fav ->
                        Channel(-1L, "favorite", fav.name, null, fav.logo, "", fav.url, null)
                    }
                    HomeTab.RECENT -> _recent.value.map { rec ->
                        Channel(-1L, "recent", rec.name, null, rec.logo, "", rec.url, null)
                    }
                }
            }
            _uiState.update {
                it.copy(
                    channels = list,
                    categories = categoriesResult,
                    isLoadingList = false,
                )
            }
        }
    }

    /**
     * 对当前列表的前 300 个频道测速。
     */
    fun testCurrentList() {
        // Returns without effect while an earlier test job is active.
        if (testJob?.isActive == true) return
        // Only the first TEST_BATCH_LIMIT channels on screen are tested, while availableCount
        // carries the full list size, as in 300 of 1200.
        val targets = _uiState.value.channels.take(TEST_BATCH_LIMIT)
        if (targets.isEmpty()) {
            _uiState.update { it.copy(message = "当前列表没有频道可测") }
            return
        }
        testJob = viewModelScope.launch { runBatchTestAll(targets, availableCount = _uiState.value.channels.size) }
    }

    /**
     * 首次拉取后对除全球源外的内置源频道（最多 2500 个）自动测速。
     */
    fun autoTestAfterFirstSync() {
        if (testJob?.isActive == true) return
        testJob = viewModelScope.launch {
            // The pool order is ivi, fmhd, fmitv, fmv6, guovin, cn, with global left out; a pool
            // of 4000 rows keeps its first 2500, so the cut falls on the later sources.
            val pool = channelDao.getBySource("ivi") + channelDao.getBySource("fmhd") + channelDao.getBySource("fmitv") + channelDao.getBySource("fmv6") + channelDao.getBySource("guovin") + channelDao.getBySource("cn")
            val targets = pool.take(AUTO_TEST_LIMIT)
            if (targets.isEmpty()) return@launch
            runBatchTestAll(targets, availableCount = pool.size)
        }
    }

    fun toggleFavorite(channel: Channel) {
        viewModelScope.launch {
            // Favorites are keyed by URL, so the same URL from two sources is one favorite.
            if (favoriteDao.isFavorite(channel.url) > 0) {
                favoriteDao.delete(channel.url)
            } else {
                favoriteDao.insert(
                    Favorite(channel.url, channel.name, channel.logo, System.currentTimeMillis())
                )
            }
        }
    }

    fun addSource(name: String, url: String, onDone: (String?) -> Unit) {
        viewModelScope.launch { addSourceAndSync(name, url, onDone) }
    }

    fun removeSource(source: PlaylistSource) {
        viewModelScope.launch {
            // The source row and all channels stored under its customSource key are removed; if
            // that source is on screen, the view returns to the GUOVIN tab.
            sourceDao.delete(source.id)
            channelDao.deleteBySource(PlaylistRepository.customSource(source.id))
            if (_uiState.value.customSourceId == source.id) clearCustomSource()
        }
    }

    fun refreshSource(source: PlaylistSource, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val count = PlaylistRepository.syncSource(db, PlaylistRepository.customSource(source.id), source.url)
                sourceDao.updateSync(source.id, System.currentTimeMillis(), count)
                // The list is reread only when the refreshed source is the one displayed; onDone
                // gets null on success or an error text on failure.
                if (_uiState.value.customSourceId == source.id) reloadChannels()
                onDone(null)
            } catch (e: Exception) {
                onDone("刷新失败：${e.message ?: "网络错误"}")
            }
        }
    }

    /**
     * Same-name channels from every source, minus the one being played, those whose last test
     * passed first. distinctBy runs after the sort, so each URL keeps its best-tested row.
     */
    private suspend fun fallbackUrls(channel: Channel): List<PlayUrl> {
        // For example, same-name rows B(untested), A(passed), B(passed) yield A then B, with B
        // taken from its passed row; a null testOk sorts with the failures, and the stable sort
        // keeps query order among ties.
        return channelDao.getByName(channel.name)
            .filter { it.url != channel.url }
            .sortedByDescending { it.testOk == true }
            .distinctBy { it.url }
            .map { PlayUrl(it.url, it.source) }
    }

    private suspend fun resolveChannel(channel: Channel): Channel {
        val isVirtual = channel.source == "favorite" || channel.source == "recent"
        // A virtual row whose URL no longer matches a stored channel is used as it is.
        return if (isVirtual) channelDao.getByUrl(channel.url) ?: channel else channel
    }

    fun play(channel: Channel, list: List<Channel>) {
        viewModelScope.launch {
            val resolved = resolveChannel(channel)
            // Only the chosen entry is replaced by its resolved row; the rest of the list stays as
            // given.
            val fixedList = list.map { if (it.url == channel.url) resolved else it }
            // If the URL is not in the list, indexOfFirst gives -1 and the index becomes 0.
            val idx = fixedList.indexOfFirst { it.url == channel.url }.coerceAtLeast(0)
            val fallbacks = fallbackUrls(resolved)
            // The whole state is replaced in one assignment, so observers never see the new list
            // paired with an old index or old fallbacks.
            _playback.value = PlaybackState(fixedList, idx, fallbacks)
            markWatched(resolved)
        }
    }

    fun playNext() {
        val state = _playback.value
        if (state.list.isEmpty()) return
        // Clamped to the last entry; with 3 channels at index 2, next stays 2 and the call
        // returns.
        val next = (state.index + 1).coerceAtMost(state.list.size - 1)
        if (next == state.index) return
        switchTo(next)
    }

    fun playPrev() {
        val state = _playback.value
        if (state.list.isEmpty()) return
        // Clamped at 0, so playPrev on the first channel does nothing.
        val prev = (state.index - 1).coerceAtLeast(0)
        if (prev == state.index) return
        switchTo(prev)
    }

    private fun switchTo(index: Int) {
        viewModelScope.launch {
            // The playback state is read again inside the coroutine, and an index out of range for
            // that list ends the switch.
            val state = _playback.value
            val ch = state.list.getOrNull(index) ?: return@launch
            val resolved = resolveChannel(ch)
            val fixedList = state.list.map { if (it.url == ch.url) resolved else it }
            val fallbacks = fallbackUrls(resolved)
            _playback.value = PlaybackState(fixedList, index, fallbacks)
            markWatched(resolved)
        }
    }

    private suspend fun markWatched(channel: Channel) {
        // The recent entry takes the resolved channel's URL, name and logo with the current time,
        // and prune runs after every play or switch.
        recentDao.upsert(Recent(channel.url, channel.name, channel.logo, System.currentTimeMillis()))
        recentDao.prune()
    }
}

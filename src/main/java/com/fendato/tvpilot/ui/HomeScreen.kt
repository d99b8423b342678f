/*
 * Renders the home screen from one snapshot of the view model's uiState: a title bar, an optional
 * search field, source tabs, an optional category row, filter chips with the speed test, and the
 * channel list. User actions go straight to view model methods. The screen itself keeps only
 * whether the search field is open, the snackbar host and the derived shown list. Tapping a
 * channel passes that filtered list to play before pushing the player, so the player's playlist
 * matches what was visible.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fendato.tvpilot.iptv.hdLabel
import com.fendato.tvpilot.ui.theme.TVPilotColors

/** 其余没有单独文件的标签 */
private val MORE_TABS = listOf(
    HomeTab.CN to "国内",
    HomeTab.GLOBAL to "全球",
    HomeTab.FM_V6 to "IPv6",
    HomeTab.FAVORITES to "收藏",
    HomeTab.RECENT to "最近",
)

/** 首页：标签、分类、筛选、测速和频道列表。 */
@Composable
fun HomeScreen(viewModel: TVPilotViewModel) {
    // The State object goes to the top-bar and tab helpers so they read it themselves; s is the
    // snapshot used for everything drawn directly here.
    val state = viewModel.uiState.collectAsState()
    val s = state.value
    // Whether the search field is open is remembered across recompositions but not saved. The
    // query itself lives in the view model.
    val searching = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // isTv picks the larger paddings here and in each ChannelItem.
    val isTv = isTv(LocalContext.current)

    // The message stays in the state until the snackbar is dismissed; a newer one restarts this.
    LaunchedEffect(s.message) {
        // A null message, including the null written by clearMessage, restarts the effect and it
        // returns here at once.
        val msg = s.message ?: return@LaunchedEffect
        showErrorSnackbar(snackbar, msg)
        // clearMessage runs only after showErrorSnackbar returns. If the key changes first, the
        // effect is cancelled and this line does not run for the old message.
        viewModel.clearMessage()
    }

    // 「只看可播」按条目上显示的测速结果（本次的，否则存下的）过滤；「只看高清」只留有画质标记的频道并按画质排序。
    var shown = s.channels
    // Example: testResults maps url1 to false while its row stores true, so the result is false
    // and url1 is hidden. url2 has no run result and a null stored value, so the result is null
    // and it is hidden too, because only true passes.
    if (s.workingOnly) shown = shown.filter { (s.testResults[it.url] ?: it.testOk) == true }
    // Filtering comes before sorting, so unlabelled channels never reach the comparator. With both
    // chips on, the working-only filter runs first and the HD sort sets the final order.
    if (s.hdOnly) shown = shown.filter { hdLabel(it.name, it.groupTitle) != null }.sortedWith(HdRankDescendingComparator())

    // The transparent container lets the background drawn by the root Box show through.
    Scaffold(
        containerColor = Color.Transparent,
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = if (isTv) 32.dp else 8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "TVPilot",
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    color = TVPilotColors.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The helper gets the searching flag so it can toggle the field, and the action
                // that pushes the settings screen.
                HomeTopBarActions(viewModel, state, searching, onOpenSources = { viewModel.push(Screen.Sources) })
            }
            if (searching.value) {
                // The field shows s.searchQuery back, so typed text appears only once the view
                // model has updated the state.
                OutlinedTextField(
                    value = s.searchQuery,
                    onValueChange = viewModel::setSearchQuery,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("搜索频道名或分组") },
                    trailingIcon = { SearchClearButton(viewModel, state) },
                )
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The custom-source chip and its close button appear, first in the row, only while
                // a custom source is open.
                if (s.customSourceId != null) {
                    item { CustomSourceTabChip(state) }
                    item {
                        IconButton(onClick = viewModel::clearCustomSource, modifier = Modifier.tvFocusBorder(shape = CircleShape)) {
                            Icon(Icons.Default.Close, contentDescription = "关闭自定义源")
                        }
                    }
                }
                // The four built-in source tabs have their own chip composables; the remaining
                // tabs come from MORE_TABS.
                item { GuovinTabChip(viewModel, state) }
                item { IviTabChip(viewModel, state) }
                item { FmHdTabChip(viewModel, state) }
                item { FmItvTabChip(viewModel, state) }
                // A tab counts as selected only while no custom source is open. Example: tab CN
                // with customSourceId set leaves every chip in this group unselected.
                items(MORE_TABS) { (tab, label) ->
                    TabChip(
                        label = label,
                        selected = s.customSourceId == null && s.tab == tab,
                        onClick = { viewModel.selectTab(tab) },
                    )
                }
            }
            // The category row is hidden when the current list has no groups.
            if (s.categories.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // null clears the category filter, so 全部 is selected exactly when no category
                    // is chosen.
                    item { TabChip("全部", s.selectedCategory == null) { viewModel.selectCategory(null) } }
                    items(s.categories) { group ->
                        TabChip(group, s.selectedCategory == group) { viewModel.selectCategory(group) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TabChip("只看可播", s.workingOnly, viewModel::toggleWorkingOnly)
                TabChip("只看高清", s.hdOnly, viewModel::toggleHdOnly)
                TextButton(onClick = viewModel::testCurrentList, modifier = Modifier.tvFocusBorder()) { Text("测速") }
                // Progress shows only while s.testing is non-null. Example: done 3, total 10,
                // okCount 2 reads 测速 3/10 · 2 个能通.
                s.testing?.let {
                    Text("测速 ${it.done}/${it.total} · ${it.okCount} 个能通", color = TVPilotColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The bar covers both the first sync and any later list load.
            if (s.isFirstSync || s.isLoadingList) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = TVPilotColors.primary)
            }
            if (shown.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // An empty shown list may also come from the filters. The text tells apart
                    // only the first sync.
                    Text(if (s.isFirstSync) "正在拉取频道列表…" else "没有频道", color = TVPilotColors.onSurfaceSecondary)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // idx is the position in the filtered list, so the numbers start again from 1
                    // after filtering and match positions in the playlist given to play.
                    itemsIndexed(shown) { idx, ch ->
                        val favorite = ch.url in s.favoriteUrls
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) {
                                // Neither the current channel nor latency is marked on home. The
                                // click calls play with the shown list before push, so the player
                                // opens with that playlist already set.
                                ChannelItem(
                                    channel = ch,
                                    index = idx,
                                    isCurrent = false,
                                    latency = null,
                                    focusRequester = null,
                                    onClick = {
                                        viewModel.play(ch, shown)
                                        viewModel.push(Screen.Player)
                                    },
                                    isTv = isTv,
                                    testOk = s.testResults[ch.url] ?: ch.testOk,
                                )
                            }
                            // The star reads favoriteUrls by URL, so any rows sharing a URL all
                            // show as favourites.
                            IconButton(onClick = { viewModel.toggleFavorite(ch) }, modifier = Modifier.tvFocusBorder(shape = CircleShape)) {
                                Icon(
                                    if (favorite) Icons.Default.Star else Icons.Default.StarBorder,
                                    contentDescription = if (favorite) "取消收藏" else "收藏",
                                    tint = if (favorite) TVPilotColors.warning else TVPilotColors.onSurfaceTertiary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

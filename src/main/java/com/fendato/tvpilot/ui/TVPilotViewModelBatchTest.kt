/*
 * Tests a list of channels and updates progress and per-URL results in UI state as each result
 * arrives. Each result is also saved to its channel row, and a summary message is posted at the
 * end.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.iptv.ConnectivityTester
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicInteger

/** 一条频道测试结果：更新计数 + 持久化 */
private suspend fun TVPilotViewModel.recordBatchResult(
    idx: Int, ok: Boolean, done: AtomicInteger, okCount: AtomicInteger, targets: List<Channel>, total: Int,
) {
    // Atomic counters let callbacks from concurrent tests share one count; okCount grows only for
    // passing channels.
    val d = done.incrementAndGet()
    val o = if (ok) okCount.incrementAndGet() else okCount.get()
    val ch = targets[idx]
    _uiState.update { it.copy(testResults = it.testResults + (ch.url to ok), testing = TestProgress(d, total, o)) }
    // A channel without a stored id (id 0 or less) is looked up by URL; if none is found, the
    // result is not persisted.
    val chId = if (ch.id > 0) ch.id else (channelDao.getByUrl(ch.url)?.id ?: -1L)
    if (chId > 0) channelDao.updateTest(chId, ok, System.currentTimeMillis())
}

/** 并发测试 [targets]；[availableCount] 为可测总数，只测了部分时加提示 */
internal suspend fun TVPilotViewModel.runBatchTestAll(targets: List<Channel>, availableCount: Int) {
    val total = targets.size
    val done = AtomicInteger(0)
    val okCount = AtomicInteger(0)
    _uiState.update { it.copy(testing = TestProgress(0, total, 0)) }

    ConnectivityTester.testBatch(targets) { idx, ok ->
        recordBatchResult(idx, ok, done, okCount, targets, total)
    }

    val finalOk = okCount.get()
    // For example, 50 targets out of 80 available adds a note that only the first 50 were tested.
    val capped = total < availableCount
    _uiState.update {
        it.copy(message = "测完 $total 个频道，$finalOk 个能通" + if (capped) "（只测了前 $total 个）" else "")
    }
}

/*
 * Draws one channel row with a one-based number, the name, an optional quality badge, an optional
 * latency and a three-state test mark. A caller can attach a FocusRequester to move focus onto the
 * row. The modifier chain puts focus, highlight and click handling before the padding.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.iptv.hdLabel
import com.fendato.tvpilot.ui.theme.TVPilotColors

/**
 * 一行频道：序号、名称、画质角标、测速结果（✓ 可播 / ✗ 失败，未测不显示），有延迟时显示毫秒数。
 * [testOk] 默认取库里的结果，首页和播放器侧栏传入本次测速的 testResults。
 */
@Composable
fun ChannelItem(
    channel: Channel,
    index: Int,
    isCurrent: Boolean,
    latency: Long?,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    isTv: Boolean,
    testOk: Boolean? = channel.testOk,
) {
    // clickable comes before padding, so the click target covers the whole padded row and not just
    // its contents. The requester is attached only when one is given.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .tvFocusHighlight()
            .clickable(onClick = onClick)
            .padding(horizontal = if (isTv) 16.dp else 12.dp, vertical = if (isTv) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index is zero-based and shown plus one, so index 0 reads "1". The fixed width keeps
        // the names lined up from row to row.
        Text(
            "${index + 1}",
            modifier = Modifier.width(36.dp),
            color = TVPilotColors.onSurfaceTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) gives the name whatever width the number, badge and marks leave, so a long
        // name is cut to one line with an ellipsis and does not push them off the row.
        Text(
            channel.name,
            modifier = Modifier.weight(1f),
            color = if (isCurrent) TVPilotColors.primary else TVPilotColors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // hdLabel reads both the name and the group title; a null result draws no badge.
        hdLabel(channel.name, channel.groupTitle)?.let { HdBadge(it) }
        // A null latency hides the figure. The home list always passes null here.
        if (latency != null) {
            Text("${latency}ms", color = TVPilotColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall)
        }
        when (testOk) {
            true -> Text("✓", color = TVPilotColors.statusOk)
            false -> Text("✗", color = TVPilotColors.statusFail)
            null -> Unit
        }
    }
}

package com.fendato.tvpilot.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.fendato.tvpilot.data.Channel

// ChannelSidebar lambda with its captured arguments.
internal class ChannelSidebarContent(
    private val channels: List<Channel>,
    private val selectedIndex: Int,
    private val extras: Map<String, String>,
    private val inactiveMark: Boolean,
    private val onSelect: (Channel) -> Unit,
    private val onClose: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to restart the group. The arguments and changed/changed1 were fixed at
     * construction; only composer and changedFlags come from this call.
     */
    override fun invoke(
        composer: Composer,
        changedFlags: Int,
    ) {
        channelSidebarRestart(
            channels,
            selectedIndex,
            extras,
            inactiveMark,
            onSelect,
            onClose,
            modifier,
            changed,
            changed1,
            composer,
            changedFlags,
        )
    }
}

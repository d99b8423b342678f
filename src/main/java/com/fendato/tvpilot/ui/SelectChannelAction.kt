package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Channel

// Selects the captured channel in ChannelSidebar.
internal class SelectChannelAction(
    private val onSelect: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    /**
     * Binds one channel, so each item gets a no-argument click handler.
     */
    override fun invoke() {
        onSelect(channel)
    }
}

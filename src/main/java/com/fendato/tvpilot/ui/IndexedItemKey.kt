package com.fendato.tvpilot.ui

// Key lambda for itemsIndexed in ChannelSidebar.
internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items, otherwise the list read throws.
        return key(index, items[index])
    }
}

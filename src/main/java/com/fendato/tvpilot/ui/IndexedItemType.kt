package com.fendato.tvpilot.ui

// Content type lambda for itemsIndexed in ChannelSidebar.
internal class IndexedItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read only bounds-checks index; every item's content type is null.
        items[index]
        return null
    }
}

/*
 * Sorts channels by the hdRank of their name and group title, highest first, by passing b before a
 * to compareValues.
 */
package com.fendato.tvpilot.ui

import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.iptv.hdRank

/** 按画质等级降序 */
internal class HdRankDescendingComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(hdRank(b.name, b.groupTitle), hdRank(a.name, a.groupTitle))
}

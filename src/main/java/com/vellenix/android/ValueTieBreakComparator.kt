/*
 * Uses the wrapped comparator first and breaks its ties by NetplayQueueItem.order, lowest first,
 * so items for the same frame keep their queue order.
 */
package com.vellenix.android

import java.util.Comparator

class ValueTieBreakComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        val score = comparator.compare(left, right)
        if (score != 0) return score
        val ao = left as GamePlayerActivity.NetplayQueueItem
        val bo = right as GamePlayerActivity.NetplayQueueItem
        return compareValues(ao.order, bo.order)
    }
}

/*
 * Uses the wrapped comparator first and breaks its ties by placing the Pair whose first element is
 * the larger File first.
 */
package com.vellenix.android

import java.util.Comparator

class FileSizeTieBreakComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        val score = comparator.compare(left, right)
        if (score != 0) return score
        val ao = left as Pair<*, *>
        val bo = right as Pair<*, *>
        return compareValues((bo.first as java.io.File).length(), (ao.first as java.io.File).length())
    }
}

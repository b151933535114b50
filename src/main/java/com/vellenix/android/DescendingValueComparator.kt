/*
 * Orders Pair values by their second component in descending order; a null second counts as
 * smallest and sorts last.
 */
package com.vellenix.android

import java.util.Comparator

class DescendingValueComparator : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        return compareValues((right as Pair<*, *>).second as Comparable<*>?, (left as Pair<*, *>).second as Comparable<*>?)
    }
}

/*
 * Orders NetplayQueueItem values by targetFrame, lowest first; other item types cause a
 * ClassCastException.
 */
package com.vellenix.android

import java.util.Comparator

class ValueComparator : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        return compareValues(
            (left as GamePlayerActivity.NetplayQueueItem).targetFrame,
            (right as GamePlayerActivity.NetplayQueueItem).targetFrame
        )
    }
}

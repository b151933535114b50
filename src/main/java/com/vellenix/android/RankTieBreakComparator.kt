/*
 * Wraps a platform comparator. Only when it reports a tie does the platform with the larger
 * gameCount come first, e.g. 12 before 5.
 */
package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Platform
import java.util.Comparator

class RankTieBreakComparator(
    private val comparator: Comparator<Platform>
) : Comparator<Platform> {
    override fun compare(o1: Platform, o2: Platform): Int {
        val compare = comparator.compare(o1, o2)
        return if (compare == 0) o2.gameCount.compareTo(o1.gameCount) else compare
    }
}

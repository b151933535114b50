/*
 * Gives the same ordering as RankTieBreakComparator: the wrapped comparator decides, and on a tie
 * the platform with more games sorts first, e.g. gameCount 40 before 7.
 */
package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Platform
import java.util.Comparator

class RankTieBreakComparatorAlt(
    private val comparator_internal: Comparator<Platform>
) : Comparator<Platform> {
    override fun compare(t: RetroGamesActivity.Platform, t1: RetroGamesActivity.Platform): Int {
        val result = comparator_internal.compare(t, t1)
        if (result == 0) {
            return t1.gameCount.compareTo(t.gameCount)
        }
        return result
    }
}

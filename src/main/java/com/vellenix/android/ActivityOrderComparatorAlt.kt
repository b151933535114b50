package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Platform
import java.util.Comparator

class ActivityOrderComparatorAlt(
    private val actitvity: RetroGamesActivity
): Comparator<Platform> {
    override fun compare(o1: Platform, o2: Platform): Int {
        val p1 = actitvity.countGamesFor(o1)
        val p2 = actitvity.countGamesFor(o2)
        // Same ordering as ActivityOrderComparator: platforms with fewer counted games sort first.
        return compareValues(p1, p2)
    }
}

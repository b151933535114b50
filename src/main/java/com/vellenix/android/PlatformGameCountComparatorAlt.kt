package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Platform
import java.util.Comparator

class PlatformGameCountComparatorAlt(
    private val activity: RetroGamesActivity
): Comparator<Platform> {
    override fun compare(o1: Platform, o2: Platform): Int {
        val p1 = activity.countGamesFor(o1)
        val p2 = activity.countGamesFor(o2)
        // Same ordering as PlatformGameCountComparator: platforms with fewer counted games sort first.
        return compareValues(p1, p2)
    }
}

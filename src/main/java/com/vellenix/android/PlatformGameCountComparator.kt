/*
 * Orders platforms ascending by what RetroGamesActivity.countGamesFor returns, asking the activity
 * again on every comparison.
 */
package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Platform
import java.util.Comparator

class PlatformGameCountComparator(
    private val activity: RetroGamesActivity
) : Comparator<Platform> {
    override fun compare(o1: Platform, o2: Platform): Int {
        val p1 = activity.countGamesFor(o1)
        val p2 = activity.countGamesFor(o2)
        // compareValues sorts smaller counts first and returns 0 on equal counts.
        return compareValues(p1, p2)
    }
}

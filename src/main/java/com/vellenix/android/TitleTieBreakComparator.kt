/*
 * Wraps a game comparator and breaks its ties by title from A to Z, ignoring case. Locale.ROOT
 * keeps lowercasing the same whatever the device language.
 */
package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Game
import java.util.Comparator
import java.util.Locale

class TitleTieBreakComparator(
    private val comparator: Comparator<Game>
) : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int {
        val compare = comparator.compare(o1, o2)
        if (compare == 0) {
            return o1.title.lowercase(Locale.ROOT).compareTo(o2.title.lowercase(Locale.ROOT))
        }
        return compare
    }
}

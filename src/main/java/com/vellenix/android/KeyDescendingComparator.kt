/*
 * Orders games by onlinePlayers in descending order, so games with more players come first.
 */
package com.vellenix.android

import com.vellenix.android.RetroGamesActivity.Game
import java.util.Comparator

class KeyDescendingComparator : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int {
        return compareValues(o2.onlinePlayers, o1.onlinePlayers)
    }
}

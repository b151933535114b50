/*
 * Puts strings containing "picodrive" (ignoring case) or "742613" ahead of all others; other
 * strings compare as equal.
 */
package com.vellenix.android

import java.util.Comparator

class EmulatorPriorityComparator : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = compareValues(
        (right as String).contains("picodrive", true) || right.contains("742613"),
        (left as String).contains("picodrive", true) || left.contains("742613")
    )
}

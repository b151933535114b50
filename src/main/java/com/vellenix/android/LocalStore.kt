/*
 * Holds stateless helpers: two function objects that turn any string into "?", and two comparators
 * that order pairs by their Long first value, largest first.
 */
package com.vellenix.android

class LocalStore {
    object QuestionMarkMapper : (String) -> CharSequence {
        override fun invoke(original: String): CharSequence = "?"
    }

    object QuestionMarkMapperAlt : (String) -> CharSequence {
        override fun invoke(original: String): CharSequence = "?"
    }

    /**
     * Example: pairs keyed 3, 9 and 5 sort as 9, 5, 3.
     */
    class DescendingLongKeyComparator : Comparator<Pair<Long, *>> {
        override fun compare(a: Pair<Long, *>, b: Pair<Long, *>): Int {
            return compareValues(b.first, a.first)
        }
    }

    class LongPairDescendingComparator : Comparator<Pair<Long, *>> {
        override fun compare(a: Pair<Long, *>, b: Pair<Long, *>): Int {
            return compareValues(b.first, a.first)
        }
    }
}

/*
 * Builds a new empty PriorityQueue whose element order comes from the given comparator.
 */
package com.vellenix.android;

import java.util.Comparator;
import java.util.PriorityQueue;

public abstract class PriorityQueues {
    public static PriorityQueue createPriorityQueue(Comparator comparator) {
        return new PriorityQueue(comparator);
    }
}

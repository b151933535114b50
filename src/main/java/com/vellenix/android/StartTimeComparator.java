/*
 * Wraps another comparator and decides its ties by GameItem.getStartAtMs in ascending order. Two
 * items that both lack a start time compare equal, so an outer comparator can still order them.
 */
package com.vellenix.android;

import java.util.Comparator;

// Ties are ordered by start time; missing times (<= 0) go last.
public final class StartTimeComparator implements Comparator {
  final Comparator delegate;
    public StartTimeComparator(Comparator comparator){
      delegate = comparator;
    }
  @Override
  public final int compare(Object object,Object other){
    // The wrapped comparator runs first, so start times only matter within an equal rank.
    int result = delegate.compare(object,other);
    if(result == 0){
      Long first = ((GameItem)object).getStartAtMs();
      long firstValue = first.longValue();
      Long second = null;
      // A value of 0 or below becomes Long.MAX_VALUE. For example, 0 against 1700000000000
      // compares MAX_VALUE with that timestamp and returns a positive number, so the item without
      // a start time sorts after.
      if(firstValue <= 0L){
        first = null;
      }
      if(first == null){
        first = Long.MAX_VALUE;
      }
      Long otherStart = ((GameItem)other).getStartAtMs();
      if(otherStart.longValue() > 0L){
        second = otherStart;
      }
      // When both timestamps are missing, both sides are MAX_VALUE and the result is 0.
      result = kotlin.comparisons.ComparisonsKt.compareValues(first, second == null ? Long.valueOf(Long.MAX_VALUE) : second);
    }
    return result;
  }
}

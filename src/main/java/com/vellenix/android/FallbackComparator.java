/*
 * Wraps another comparator and breaks its ties by comparing the two GameItems' time strings.
 */
package com.vellenix.android;

import java.util.Comparator;

public final class FallbackComparator implements Comparator {
  final Comparator delegate;
    public FallbackComparator(Comparator comparator){
      delegate = comparator;
    }
  @Override
  public final int compare(Object object,Object other){
    int result = delegate.compare(object,other);
    if(result != 0){
      return result;
    }
    // Both arguments must be GameItem or the cast throws. Times compare as text, so "9:00" sorts
    // after "10:00", and a null time sorts before any non-null one.
    return kotlin.comparisons.ComparisonsKt.compareValues(((GameItem)object).getTime(), ((GameItem)other).getTime());
  }
}

/*
 * Orders download entries by downloadId from highest to lowest by comparing the second argument
 * against the first.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DownloadEntryComparator implements Comparator {
   @Override
   public final int compare(Object t1, Object t2) {
      return ComparisonsKt.compareValues(((DownloadTracker.DownloadEntry)t2).getDownloadId(), ((DownloadTracker.DownloadEntry)t1).getDownloadId());
   }
}

/*
 * Last tie-break in the lookup ranking: when the wrapped comparator returns 0, the LookupResult
 * with more DNS entries compares greater, so three entries beat one.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DnsCountComparator implements Comparator {
    final Comparator delegate;

    public DnsCountComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        int result = this.delegate.compare(left, right);
        if (result == 0) {
            result = ComparisonsKt.compareValues(((MacPanelClient.LookupResult) left).getDnsList().size(), ((MacPanelClient.LookupResult) right).getDnsList().size());
        }
        return result;
    }
}

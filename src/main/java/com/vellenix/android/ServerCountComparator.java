/*
 * Second step of the lookup ranking: when the wrapped status comparison ties, the LookupResult
 * that listed more servers compares greater. So of two ok results with 2 and 1 servers, the first
 * wins.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ServerCountComparator implements Comparator {
    final Comparator delegate;

    public ServerCountComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        int result = this.delegate.compare(left, right);
        if (result == 0) {
            result = ComparisonsKt.compareValues(((MacPanelClient.LookupResult) left).getServers().size(), ((MacPanelClient.LookupResult) right).getServers().size());
        }
        return result;
    }
}

/*
 * Breaks ties left by the wrapped comparator by ranking a LookupResult with complete credentials
 * above one without. In MacPanelClient.lookup it sits between the server-count and DNS-count
 * steps.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CredentialsComparator implements Comparator {
    final Comparator delegate;

    public CredentialsComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        int result = this.delegate.compare(left, right);
        if (result == 0) {
            MacPanelClient panelClient = MacPanelClient.INSTANCE;
            // Complete maps to 1 and incomplete to 0, so a complete result compares greater and
            // wins in maxWithOrNull.
            result = ComparisonsKt.compareValues(
                    MacPanelClient.access$isCredentialsComplete(panelClient, (MacPanelClient.LookupResult) left) ? 1 : 0,
                    MacPanelClient.access$isCredentialsComplete(panelClient, (MacPanelClient.LookupResult) right) ? 1 : 0
            );
        }
        return result;
    }
}

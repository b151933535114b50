/*
 * Base of the lookup ranking, scoring each LookupResult into four tiers. Status ok and not blocked
 * on the panel scores 3, ok but blocked with mobile_blocked or tv_blocked scores 2, a logout flag
 * scores 1, and anything else scores 0.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import kotlin.jvm.internal.Intrinsics;

public final class StatusComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        MacPanelClient.LookupResult left = (MacPanelClient.LookupResult) first;
        // An ok result blocked with tv_blocked scores 2 and loses to an unblocked ok result
        // scoring 3; any other block reason keeps a score of 3.
        Integer leftVal = (Intrinsics.areEqual(left.getStatus(), "ok") && !MacPanelClient.access$isBlockedOnPanel(MacPanelClient.INSTANCE, left))
                ? 3
                : (Intrinsics.areEqual(left.getStatus(), "ok") ? 2 : (left.isLogout() ? 1 : 0));
        MacPanelClient.LookupResult right = (MacPanelClient.LookupResult) second;
        Integer rightVal = (Intrinsics.areEqual(right.getStatus(), "ok") && !MacPanelClient.access$isBlockedOnPanel(MacPanelClient.INSTANCE, right))
                ? 3
                : (Intrinsics.areEqual(right.getStatus(), "ok") ? 2 : (right.isLogout() ? 1 : 0));
        return ComparisonsKt.compareValues(leftVal, rightVal);
    }
}

/*
 * Turns the byte counts from the archive download into install-progress events for the caller's
 * callback. It maps the download onto the 1–82% band of the overall install, and downloadArchive
 * calls it as its Function2 after each chunk.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

final class DownloadProgressListener extends Lambda implements Function2 {
    final Function1 progressCallback;
    final LibretroCoreManager.CoreSpec spec;
    final String abi;

    DownloadProgressListener(Function1 progressCallback, LibretroCoreManager.CoreSpec spec, String abi) {
        super(2);
        this.progressCallback = progressCallback;
        this.spec = spec;
        this.abi = abi;
    }

    public final void reportProgress(long downloadedBytes, long totalBytes) {
        int percent;
        // The download takes up to 82% of the overall installation progress
        if (totalBytes > 0) {
            // The percent is scaled to 82 and floored at 1, so it never shows 0 once bytes arrive;
            // for example, 30 of 60 bytes gives 41. OkHttp reports an unknown length as -1, which
            // takes the fixed 8% branch instead.
            percent = RangesKt.coerceIn((int) ((downloadedBytes * 82) / totalBytes), 1, 82);
        } else {
            percent = 8;
        }
        Function1 callback = progressCallback;
        if (callback != null) {
            callback.invoke(new LibretroCoreManager.InstallProgress(percent, "Baixando " + spec.getDisplayName() + " • " + abi));
        }
    }

    @Override
    public Object invoke(Object downloadedBytes, Object totalBytes) {
        reportProgress(((Number) downloadedBytes).longValue(), ((Number) totalBytes).longValue());
        return kotlin.Unit.INSTANCE;
    }
}

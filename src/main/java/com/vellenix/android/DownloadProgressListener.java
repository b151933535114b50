package com.vellenix.android;

import kotlin.ranges.RangesKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

final class DownloadProgressListener extends Lambda implements Function2 {
    final Function1 progressCallback;
    final LibretroCoreManager.CoreSpec spec;
    final String coreName;

    DownloadProgressListener(Function1 function1, LibretroCoreManager.CoreSpec coreSpec, String str) {
        super(2);
        progressCallback = function1;
        spec = coreSpec;
        coreName = str;
    }

    public final void reportProgress(long j, long j2) {
        int i;
        // The download takes up to 82% of the overall installation progress
        if (j2 > 0) {
            i = RangesKt.coerceIn((int) ((j * 82) / j2), 1, 82);
        } else {
            i = 8;
        }
        Function1 function1 = progressCallback;
        if (function1 != null) {
            function1.invoke(new LibretroCoreManager.InstallProgress(i, "Baixando " + spec.getDisplayName() + " • " + coreName));
        }
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        reportProgress(((Number) obj).longValue(), ((Number) obj2).longValue());
        return kotlin.Unit.INSTANCE;
    }
}

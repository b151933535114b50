package com.vellenix.android;

import D1.d_2;

import y1.p_2;

import z1.l_2;

final class DownloadProgressListener extends l_2 implements p_2 {
    final y1.l_2 progressCallback;
    final LibretroCoreManager.CoreSpec spec;
    final String coreName;

    DownloadProgressListener(y1.l_2 function1, LibretroCoreManager.CoreSpec coreSpec, String str) {
        super(2);
        progressCallback = function1;
        spec = coreSpec;
        coreName = str;
    }

    public final void reportProgress(long j, long j2) {
        int i;
        // The download takes up to 82% of the overall installation progress
        if (j2 > 0) {
            i = d_2.i((int) ((j * 82) / j2), 1, 82);
        } else {
            i = 8;
        }
        y1.l_2 function1 = progressCallback;
        if (function1 != null) {
            function1.invoke(new LibretroCoreManager.InstallProgress(i, "Baixando " + spec.getDisplayName() + " • " + coreName));
        }
    }

    @Override
    public Object d(Object obj, Object obj2) {
        reportProgress(((Number) obj).longValue(), ((Number) obj2).longValue());
        return k1.u_2.a;
    }
}

package com.vellenix.android;

import k1.Unit;

import y1.Function1;
import y1.Function2;

import z1.Lambda;

final class ShortEpgResultHandler extends Lambda implements Function2 {
    final Function1 callback;

    ShortEpgResultHandler(Function1 callback) {
        this.callback = callback;
        super(2);
    }

    public final void handleResult(String response, boolean success) {
        // A failure becomes null. A successful but null or blank body is passed through unchanged.
        this.callback.invoke(!success ? null : response);
    }

    @Override
    public Object invoke(Object o, Object o2) {
        handleResult((String) o, (Boolean) o2);
        return Unit.INSTANCE;
    }
}

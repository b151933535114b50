/*
 * Ends the short-EPG request chain after the POST. It passes the body to the callback when the
 * response succeeded and null otherwise, with no further retry.
 */
package com.vellenix.android;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

final class ShortEpgResultHandler extends Lambda implements Function2 {
    final Function1 callback;

    ShortEpgResultHandler(Function1 callback) {
        super(2);
        this.callback = callback;
    }

    public final void handleResult(String response, boolean success) {
        // For example, an HTTP 500 reply with a body gives null. A successful reply passes its
        // body unchanged, which can be blank or null.
        this.callback.invoke(!success ? null : response);
    }

    @Override
    public Object invoke(Object o, Object o2) {
        handleResult((String) o, (Boolean) o2);
        return Unit.INSTANCE;
    }
}

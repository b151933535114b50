/*
 * Handles the result of the GET short-EPG request. A failed, null or blank result triggers one
 * POST retry through fetchShortEpgPost, which reuses the stored base URL, credentials and stream
 * id. Any other result goes straight to the caller's callback.
 */
package com.vellenix.android;

import okhttp3.HttpUrl;

import kotlin.text.StringsKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

final class ShortEpgFallbackHandler extends Lambda implements Function2 {
    final Function1 callback;
    final HttpUrl baseUrl;
    final String username;
    final String password;
    final int streamId;

    ShortEpgFallbackHandler(Function1 callback, HttpUrl baseUrl, String username, String password, int streamId) {
        super(2);
        this.callback = callback;
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.streamId = streamId;
    }

    public final void handleResult(String response, boolean success) {
        // Falls back to the form request when the query request fails or returns nothing.
        if (!success || response == null || StringsKt.isBlank(response)) {
            EpgTransport.INSTANCE.fetchShortEpgPost(this.baseUrl, this.username, this.password, this.streamId, this.callback);
        } else {
            // A non-blank body is passed on as is, without any check of its format.
            this.callback.invoke(response);
        }

    }

    @Override
    public Object invoke(Object o, Object o2) {
        handleResult((String) o, (Boolean) o2);
        return Unit.INSTANCE;
    }
}

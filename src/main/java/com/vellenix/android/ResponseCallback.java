/*
 * Adapts OkHttp's async Callback to a two-argument function that receives the body and a success
 * flag. A transport failure gives (null, false). A response gives its whole body string, or null
 * when there is no body or reading fails, together with isSuccessful, so a non-2xx reply with a
 * body still has success false. The response is closed after the function returns.
 */
package com.vellenix.android;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function2;

public final class ResponseCallback implements Callback {
    final Function2 callback;

    ResponseCallback(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.callback.invoke(null, false);
    }

    @Override
    public void onResponse(Call call, Response response) {
        Function2 target = this.callback;
        String body;
        try {
            ResponseBody responseBody = response.body();
            body = responseBody != null ? responseBody.string() : null;
        } catch (Throwable e) {
            body = null;
        }

        // If the function throws, the response is closed with that exception attached and the
        // exception is rethrown to OkHttp's callback thread.
        try {
            target.invoke(body, response.isSuccessful());
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(response, e);
            }
        }
        // On the normal path, the response is closed once the function has returned.
        CloseableKt.closeFinally(response, null);
    }
}

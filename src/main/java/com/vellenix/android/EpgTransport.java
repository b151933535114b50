/*
 * Fetches the raw short EPG response for one stream from a host's player_api.php. fetchShortEpg
 * checks its inputs, builds the URL, and sends a GET with the credentials as query parameters
 * through one shared, lazily built client. When that GET fails or returns a blank body,
 * ShortEpgFallbackHandler retries once through fetchShortEpgPost as a form POST.
 * ShortEpgResultHandler then passes the POST body, or null when it failed, to the caller. Callers
 * get a string or null and must parse it themselves.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.Locale;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class EpgTransport {
    public static final EpgTransport INSTANCE = new EpgTransport();
    /**
     * The client is built on the first getClient call and reused for every later request.
     */
    private static final Lazy clientLazy = LazyKt.lazy(EpgHttpClientFactory.INSTANCE);

    private EpgTransport() {
    }

    private final void execute(Request request, Function2 callback) {
        // enqueue runs the call asynchronously, and ResponseCallback turns its outcome into a
        // (body, success) pair for the handler.
        getClient().newCall(request).enqueue(new ResponseCallback(callback));
    }

    // Sends the short EPG request with the parameters as a form body.
    final void fetchShortEpgPost(HttpUrl baseUrl, String username, String password, int streamId, Function1 callback) {
        // The POST path does no checks of its own and relies on the baseUrl and inputs already
        // checked by fetchShortEpg.
        FormBody body = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("action", "get_short_epg")
                .add("stream_id", String.valueOf(streamId))
                .build();
        // ShortEpgResultHandler ends the chain, so a failed POST reaches the callback as null with
        // no further retry.
        execute(
                (new Request.Builder())
                        .url(baseUrl)
                        .post(body)
                        .header("Accept", "application/json, text/plain, */*")
                        .header("User-Agent", "VistaPlay-Android")
                        .build(),
                new ShortEpgResultHandler(callback)
        );
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    private final HttpUrl playerApiUrl(String host) {
        String trimmed = StringsKt.trim(host).toString();
        if (StringsKt.isBlank(trimmed)) return null;
        String normalizedHost = StringsKt.trimEnd(
                StringsKt.startsWith(trimmed.toLowerCase(Locale.ROOT), "http://", false)
                        || StringsKt.startsWith(trimmed.toLowerCase(Locale.ROOT), "https://", false)
                        ? trimmed
                        : "http://" + trimmed,
                '/'
        );
        return HttpUrl.parse(normalizedHost + "/player_api.php");
    }

    public final void fetchShortEpg(String host, String username, String password, int streamId, Function1 callback) {
        // Invalid input reports null right away on the calling thread, without sending a request.
        if (streamId <= 0 || StringsKt.isBlank(host) || StringsKt.isBlank(username) || StringsKt.isBlank(password)) {
            callback.invoke(null);
            return;
        }
        HttpUrl baseUrl = playerApiUrl(host);
        if (baseUrl == null) {
            callback.invoke(null);
            return;
        }
        // addQueryParameter encodes each value, so credentials with reserved characters keep their
        // meaning in the query string.
        HttpUrl url = (baseUrl.newBuilder())
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
                .addQueryParameter("action", "get_short_epg")
                .addQueryParameter("stream_id", String.valueOf(streamId))
                .build();
        execute(
                (new Request.Builder())
                        .url(url)
                        .get()
                        .header("Accept", "application/json, text/plain, */*")
                        .header("User-Agent", "VistaPlay-Android")
                        .build(),
                new ShortEpgFallbackHandler(callback, baseUrl, username, password, streamId)
        );
    }

}

package com.vellenix.android;

import K1.FormBody;
import K1.HttpUrl;
import K1.OkHttpClient;
import K1.Request;

import java.util.Locale;

import G1.StringsKt;

import k1.Lazy;
import k1.LazyKt;

import y1.Function1;
import y1.Function2;

/**
 * The client is built once on first use and shared by every guide request.
 */
public final class EpgTransport {
    public static final EpgTransport INSTANCE = new EpgTransport();
    private static final Lazy clientLazy = LazyKt.lazy(EpgHttpClientFactory.INSTANCE);

    private EpgTransport() {
    }

    private final void execute(Request request, Function2 callback) {
        getClient().newCall(request).enqueue(new ResponseCallback(callback));
    }

    // Sends the short EPG request with the parameters as a form body.
    final void fetchShortEpgPost(HttpUrl baseUrl, String username, String password, int streamId, Function1 callback) {
        FormBody body = new FormBody.Builder(null, 1, null)
                .a("username", username)
                .a("password", password)
                .a("action", "get_short_epg")
                .a("stream_id", String.valueOf(streamId))
                .build();
        execute(
                (new Request.Builder())
                        .url(baseUrl)
                        .h(body)
                        .e("Accept", "application/json, text/plain, */*")
                        .e("User-Agent", "VistaPlay-Android")
                        .build(),
                new ShortEpgResultHandler(callback)
        );
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    private final HttpUrl playerApiUrl(String host) {
        String trimmed = StringsKt.G0(host).toString();
        if (StringsKt.isBlank(trimmed)) return null;
        String normalizedHost = StringsKt.I0(
                StringsKt.ag(trimmed.toLowerCase(Locale.ROOT), "http://", false, 2, null)
                        || StringsKt.ag(trimmed.toLowerCase(Locale.ROOT), "https://", false, 2, null)
                        ? trimmed
                        : "http://" + trimmed,
                '/'
        );
        return HttpUrl.Companion.f(normalizedHost + "/player_api.php");
    }

    public final void fetchShortEpg(String host, String username, String password, int streamId, Function1 callback) {
        // Invalid input calls back with null right away on the caller's thread and sends no
        // request.
        if (streamId <= 0 || StringsKt.isBlank(host) || StringsKt.isBlank(username) || StringsKt.isBlank(password)) {
            callback.invoke(null);
            return;
        }
        HttpUrl baseUrl = playerApiUrl(host);
        if (baseUrl == null) {
            callback.invoke(null);
            return;
        }
        // The query form is tried first. A failed or blank reply repeats the request as a form
        // body.
        HttpUrl url = (baseUrl.newBuilder())
                .b("username", username)
                .b("password", password)
                .b("action", "get_short_epg")
                .b("stream_id", String.valueOf(streamId))
                .build();
        execute(
                (new Request.Builder())
                        .url(url)
                        .d()
                        .e("Accept", "application/json, text/plain, */*")
                        .e("User-Agent", "VistaPlay-Android")
                        .build(),
                new ShortEpgFallbackHandler(callback, baseUrl, username, password, streamId)
        );
    }

}

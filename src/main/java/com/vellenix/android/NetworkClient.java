/*
 * Builds OkHttp clients that share two header interceptors and retry on connection failure, plus
 * one lazily built shared client. The application interceptor runs first and adds the app token to
 * /api paths that go to servers other than the panel. The network interceptor then sets or strips
 * the API token for each host. Because it sits at network level, it also runs again on redirected
 * or retried requests.
 */
package com.vellenix.android;

import kotlin.LazyKt;
import kotlin.text.StringsKt;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Interceptor;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkClient {

    public static final NetworkClient INSTANCE = new NetworkClient();

    // Adds the app token to /api requests that do not go to the panel server
    private static final Interceptor appTokenInterceptor = chain -> {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        if (!PlatformNames.INSTANCE.isSameServer(original.url().toString()) && INSTANCE.isApiPath(original)) {
            String token;
            try {
                token = PanelApi.getAppToken();
                // A blank token, or any exception while reading it, falls back to the literal
                // "YOUR_APP_TOKEN", so matching requests always carry both headers.
                if (StringsKt.isBlank(token)) token = "YOUR_APP_TOKEN";
            } catch (Exception ignored) {
                token = "YOUR_APP_TOKEN";
            }

            builder.header("X-App-Token", token);
            builder.header("Authorization", "Bearer " + token);
        }
        return chain.proceed(builder.build());
    };

    // Sends the API token only to the panel server and strips it elsewhere
    private static final Interceptor apiTokenInterceptor = chain -> {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        PlatformNames platformNames = PlatformNames.INSTANCE;
        if (platformNames.isSameServer(original.url().toString())) {
            String apiToken = platformNames.getDeviceName();
            builder.header("X-API-Token", apiToken);
            // On the panel server this overwrites any Authorization value set earlier in the
            // chain.
            builder.header("Authorization", "Bearer " + apiToken);
        } else {
            builder.removeHeader("X-API-Token");
        }
        return chain.proceed(builder.build());
    };

    /**
     * Kotlin's lazy with one initializer is synchronized, so concurrent first calls to getClient
     * build a single client.
     */
    private static final Lazy clientLazy = LazyKt.lazy(DefaultHttpClientFactory.INSTANCE);

    private NetworkClient() {}

    private boolean isApiPath(Request request) {
        String path = request.url().encodedPath();
        // Matches "/api" and anything under "/api/", but not "/apis" or "/api-v2".
        return Intrinsics.areEqual(path, "/api") || StringsKt.startsWith(path, "/api/", false);
    }

    public final OkHttpClient newClient(long connectTimeoutSec, long readTimeoutSec, long writeTimeoutSec) {
        return newClientBuilder()
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)
            .build();
    }

    public final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    public final OkHttpClient.Builder newClientBuilder() {
        return new OkHttpClient.Builder()
            .addInterceptor(appTokenInterceptor)
            .addNetworkInterceptor(apiTokenInterceptor)
            .retryOnConnectionFailure(true);
    }

    public final Request.Builder newRequestBuilder(String url) {
        return new Request.Builder().url(url);
    }

    /**
     * Bits 1, 2 and 4 replace the connect, read and write timeouts with 15, 20 and 20 seconds.
     * Mask 2 keeps the given connect and write values and defaults only the read timeout.
     */
    public static OkHttpClient newClientWithDefaults(NetworkClient instance, long connectTimeout, long readTimeout, long writeTimeout, int mask, Object obj) {
        if ((mask & 1) != 0) connectTimeout = 15L;
        if ((mask & 2) != 0) readTimeout = 20L;
        if ((mask & 4) != 0) writeTimeout = 20L;
        return instance.newClient(connectTimeout, readTimeout, writeTimeout);
    }
}

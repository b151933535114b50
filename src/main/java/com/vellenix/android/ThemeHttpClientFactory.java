/*
 * Creates a fresh OkHttpClient each time invoke runs; the single shared INSTANCE lets it be passed
 * wherever a no-argument initializer is expected.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

/**
 * Builds the client with timeouts of eight, ten and ten seconds.
 */
final class ThemeHttpClientFactory extends Lambda implements Function0 {
    public static final ThemeHttpClientFactory INSTANCE = new ThemeHttpClientFactory();

    ThemeHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        // A new builder, unlike the other factories that start from NetworkClient's builder, so
        // none of NetworkClient's settings apply to this client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.connectTimeout(8L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).build();
    }
}

/*
 * Builds the OkHttpClient used for EPG requests, wrapped as a no-argument Kotlin function so
 * EpgTransport can build it lazily on first use. It allows 8 s to connect, 12 s to read and 10 s
 * to write, retries connection failures, and follows redirects, including those that switch
 * between http and https.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class EpgHttpClientFactory extends Lambda implements Function0 {
    public static final EpgHttpClientFactory INSTANCE = new EpgHttpClientFactory();

    EpgHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return (new OkHttpClient.Builder())
                .retryOnConnectionFailure(true)
                .connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(12L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }
}

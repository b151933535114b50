/*
 * Builds the single OkHttpClient that MacPanelClient creates lazily on first use. It starts from
 * NetworkClient's builder and adds a 7-second connect timeout, 10-second read and write timeouts,
 * and retry after connection failures.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class PanelHttpClientFactory extends Lambda implements Function0 {
    public static final PanelHttpClientFactory INSTANCE = new PanelHttpClientFactory();

    PanelHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return NetworkClient.INSTANCE.newClientBuilder()
                .connectTimeout(7L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
}

/*
 * Lazy initializer for PairingClient's client. It keeps NetworkClient's interceptors and retry
 * setting, shortens connect to 8 s and read to 10 s, and leaves the write timeout at the builder
 * default.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

final class PairingHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final PairingHttpClientFactory INSTANCE = new PairingHttpClientFactory();

    PairingHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = NetworkClient.INSTANCE.newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder.connectTimeout(8L, timeUnit).readTimeout(10L, timeUnit).build();
    }
}

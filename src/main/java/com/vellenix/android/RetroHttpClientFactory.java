package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

/**
 * Used as the initializer of RetroAccessGate.clientLazy, so it is invoked when the client is first
 * needed. It starts from NetworkClient's shared builder and adds a 7 s connect timeout, a 10 s
 * read timeout and retry on connection failure.
 */
final class RetroHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final RetroHttpClientFactory INSTANCE = new RetroHttpClientFactory();
    
    RetroHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient c = NetworkClient.INSTANCE.newClientBuilder()
                .connectTimeout(7, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
        return c;
    }
}

package com.vellenix.android;

import K1.OkHttpClient;

import java.util.concurrent.TimeUnit;

import y1.Function0;

import z1.Lambda;

/**
 * Builds the shared client once, on NetworkClient's builder, with one 7-second limit, two
 * 10-second limits and one flag set.
 */
final class PanelHttpClientFactory extends Lambda implements Function0 {
    public static final PanelHttpClientFactory INSTANCE = new PanelHttpClientFactory();

    PanelHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return NetworkClient.INSTANCE.newClientBuilder()
                .f(7L, TimeUnit.SECONDS)
                .G(10L, TimeUnit.SECONDS)
                .I(10L, TimeUnit.SECONDS)
                .H(true)
                .c();
    }
}

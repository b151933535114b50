package com.vellenix.android;

import K1.OkHttpClient;

import java.util.concurrent.TimeUnit;

import y1.Function0;

import z1.Lambda;

/**
 * Used only through EpgTransport's lazy holder, so all guide requests share this one client and
 * its settings.
 */
final class EpgHttpClientFactory extends Lambda implements Function0 {
    public static final EpgHttpClientFactory INSTANCE = new EpgHttpClientFactory();

    EpgHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return (new OkHttpClient.Builder())
                .H(true)
                .f(8L, TimeUnit.SECONDS)
                .G(12L, TimeUnit.SECONDS)
                .I(10L, TimeUnit.SECONDS)
                .i(true)
                .j(true)
                .build();
    }
}

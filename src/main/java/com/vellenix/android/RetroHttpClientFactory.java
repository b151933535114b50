package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

/**
 * Factory for the shared HTTP client, run once through RetroAccessGate.clientLazy.
 */
final class RetroHttpClientFactory extends l_2 implements y1.a_2<aa_2> {
    public static final RetroHttpClientFactory INSTANCE = new RetroHttpClientFactory();
    
    RetroHttpClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        // Built on NetworkClient's builder with durations of 7 and 10 seconds.
        aa_2 c = NetworkClient.INSTANCE.newClientBuilder()
                .f(7, TimeUnit.SECONDS)
                .G(10, TimeUnit.SECONDS)
                .H(true).c();
        return c;
    }
}

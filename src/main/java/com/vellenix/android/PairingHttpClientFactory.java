package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

/**
 * Starts from the shared builder, so pairing requests get the same token headers, then sets 8 s
 * connect and 10 s read timeouts.
 */
final class PairingHttpClientFactory extends l_2 implements y1.a_2<aa_2> {
    public static final PairingHttpClientFactory INSTANCE = new PairingHttpClientFactory();

    PairingHttpClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        aa_2.a_2 builder = NetworkClient.INSTANCE.newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder.f(8L, timeUnit).G(10L, timeUnit).c();
    }
}

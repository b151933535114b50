package com.vellenix.android;

import K1.aa_2;

import z1.l_2;

final class DefaultHttpClientFactory extends l_2 implements y1.a_2<aa_2> {
    public static final DefaultHttpClientFactory INSTANCE = new DefaultHttpClientFactory();

    DefaultHttpClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        // Mask 7 replaces all three zeros, giving 15, 20 and 20 second timeouts.
        return NetworkClient.newClientWithDefaults(NetworkClient.INSTANCE, 0L, 0L, 0L, 7, null);
    }
}

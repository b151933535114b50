package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

/**
 * Builds the client with timeouts of eight, ten and ten seconds.
 */
final class ThemeHttpClientFactory extends l_2 implements y1.a_2 {
    public static final ThemeHttpClientFactory INSTANCE = new ThemeHttpClientFactory();

    ThemeHttpClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        aa_2.a_2 builder = new aa_2.a_2();
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.f(8L, unit).G(10L, unit).I(10L, unit).c();
    }
}

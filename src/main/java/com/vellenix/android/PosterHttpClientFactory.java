package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

final class PosterHttpClientFactory extends l_2 implements y1.a_2 {
    public static final PosterHttpClientFactory INSTANCE = new PosterHttpClientFactory();

    PosterHttpClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        return new aa_2.a_2()
                .f(6, TimeUnit.SECONDS)
                .G(10, TimeUnit.SECONDS)
                .I(6, TimeUnit.SECONDS)
                .e(12, TimeUnit.SECONDS)
                .H(true)
                .c();
    }
}

/*
 * Creates an OkHttpClient on a plain OkHttp builder rather than NetworkClient's, with 6, 10 and
 * 6-second connect, read and write limits and retry on connection failure.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

final class PosterHttpClientFactory extends Lambda implements Function0 {
    public static final PosterHttpClientFactory INSTANCE = new PosterHttpClientFactory();

    PosterHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        // callTimeout caps the whole call at 12 seconds, so a 6-second connect followed by a slow
        // 10-second read ends at 12 seconds, not 16.
        return new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
}

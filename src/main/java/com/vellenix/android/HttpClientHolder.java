/*
 * Builds an OkHttp client with fixed connect, read and write timeouts when invoked as a
 * no-argument Kotlin function. PosterRepair passes INSTANCE to a lazy holder, so one client is
 * built on first use.
 */
package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

final class HttpClientHolder extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final HttpClientHolder INSTANCE = new HttpClientHolder();

    HttpClientHolder() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.connectTimeout(7L, unit).readTimeout(12L, unit).writeTimeout(14L, unit).retryOnConnectionFailure(true).build();
    }
}

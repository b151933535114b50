/*
 * Supplies the HTTP client that ProfileSync builds lazily on first use: NetworkClient's shared
 * builder plus 12 s connect, 30 s read and 45 s write timeouts, with retry on connection failure.
 */
package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

final class ProfileHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final ProfileHttpClientFactory instance = new ProfileHttpClientFactory();

    ProfileHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = NetworkClient.INSTANCE.newClientBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.connectTimeout(12L, unit).readTimeout(30L, unit).writeTimeout(45L, unit).retryOnConnectionFailure(true).build();
    }
}

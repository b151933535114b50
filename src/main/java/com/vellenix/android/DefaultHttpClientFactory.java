/*
 * Lazy initializer for NetworkClient's shared client; mask 7 selects all three defaults, giving 15
 * s connect, 20 s read and 20 s write timeouts.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

import kotlin.jvm.internal.Lambda;

final class DefaultHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final DefaultHttpClientFactory INSTANCE = new DefaultHttpClientFactory();

    DefaultHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return NetworkClient.newClientWithDefaults(NetworkClient.INSTANCE, 0L, 0L, 0L, 7, null);
    }
}

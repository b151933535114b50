/*
 * Builds the update checker's HTTP client from the shared NetworkClient builder, with an 8-second
 * connect timeout and a 12-second read timeout, when UpdateChecker's lazy field first asks for it.
 */
package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

final class UpdateHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final UpdateHttpClientFactory INSTANCE = new UpdateHttpClientFactory();

    UpdateHttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return NetworkClient.INSTANCE.newClientBuilder().connectTimeout(8L, TimeUnit.SECONDS).readTimeout(12L, TimeUnit.SECONDS).build();
    }
}

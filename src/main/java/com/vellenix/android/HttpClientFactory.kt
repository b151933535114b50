/*
 * Each call builds a new OkHttpClient from NetworkClient's builder, with a 12 s connect timeout, a
 * 180 s read timeout and a 20 s write timeout.
 */
package com.vellenix.android

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = NetworkClient.INSTANCE.newClientBuilder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
}

package com.vellenix.android

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = NetworkClient.newClientBuilder()
        .f(12, TimeUnit.SECONDS)
        .G(180, TimeUnit.SECONDS)
        .I(20, TimeUnit.SECONDS)
        .build()
}

package com.vellenix.android

import okhttp3.OkHttpClient

internal object ConfigProvider : () -> OkHttpClient {
    /**
     * Returns NetworkClient.client as it is at call time, not at construction.
     */
    override fun invoke(): OkHttpClient = NetworkClient.INSTANCE.client
}

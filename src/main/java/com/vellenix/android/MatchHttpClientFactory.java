/*
 * Kotlin Function0 singleton that MatchRepository's lazy delegate calls to build its OkHttpClient.
 * It starts from NetworkClient's shared builder and sets an 8 s connect timeout, a 12 s read
 * timeout and an 8 s write timeout. It also keeps OkHttp's retry on connection failure.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

final class MatchHttpClientFactory extends Lambda implements Function0 {
  public static final MatchHttpClientFactory instance = new MatchHttpClientFactory();
  MatchHttpClientFactory(){
    super(0);
  }
  @Override
  public final OkHttpClient invoke(){
    NetworkClient instance = NetworkClient.INSTANCE;
    OkHttpClient.Builder builder = instance.newClientBuilder();
    TimeUnit TIMEOUT = TimeUnit.SECONDS;
    return builder.connectTimeout(8L,TIMEOUT).readTimeout(12L,TIMEOUT).writeTimeout(8L,TIMEOUT).retryOnConnectionFailure(true).build();
  }
}

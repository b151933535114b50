package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

/**
 * Builds the shared HTTP client for MatchRepository on first use. The three timeouts (8, 12, 8)
 * are in seconds.
 */
final class MatchHttpClientFactory extends l_2 implements y1.a_2 {
  public static final MatchHttpClientFactory instance = new MatchHttpClientFactory();
  MatchHttpClientFactory(){
    super(0);
  }
  @Override
  public final aa_2 invoke(){
    NetworkClient instance = NetworkClient.INSTANCE;
    aa_2.a_2 builder = instance.newClientBuilder();
    TimeUnit TIMEOUT = TimeUnit.SECONDS;
    return builder.f(8L,TIMEOUT).G(12L,TIMEOUT).I(8L,TIMEOUT).H(true).c();
  }
}

package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Serves as the initializer of RetroTokenProvider.tokenLazy, so the token is built on the first
 * getToken call rather than at class load.
 */
final class TokenSupplier extends Lambda<String> implements Function0<String> {
    public static final TokenSupplier INSTANCE = new TokenSupplier();

    TokenSupplier() { super(0); }

    @Override 
    public final String invoke() { 
        return RetroTokenProvider.readToken(RetroTokenProvider.INSTANCE); 
    }
}

package com.vellenix.android;

import z1.l_2;

/**
 * Lets tokenLazy build the token by calling readToken on the single instance.
 */
final class TokenSupplier extends l_2 implements y1.a_2<String> {
    public static final TokenSupplier INSTANCE = new TokenSupplier();

    TokenSupplier() { super(0); }

    @Override 
    public final String invoke() { 
        return RetroTokenProvider.readToken(RetroTokenProvider.INSTANCE); 
    }
}

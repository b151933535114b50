/*
 * Turns one byte into two lowercase hex digits so that joinToString can use it as a per-element
 * transform when building a digest string.
 */
package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

final class HexFormatter extends l_2 implements y1.l_2 {
    public static final HexFormatter INSTANCE = new HexFormatter();

    HexFormatter() { super(1); }

    public final CharSequence formatHex(byte b) {
        // A negative byte is formatted from its unsigned value, so -1 gives "ff" and 10 gives
        // "0a".
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    @Override 
    public Object invoke(Object p1) {
        // The argument arrives boxed from joinToString and is narrowed back to a byte before
        // formatting.
        return formatHex(((Number) p1).byteValue());
    }
    
}

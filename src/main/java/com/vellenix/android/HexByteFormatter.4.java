/*
 * Formats one byte as two uppercase hex digits for use as a Function1 callback. Negative bytes
 * print as their unsigned value, so -1 gives "FF".
 */
package com.vellenix.android;

import java.util.Arrays;

import y1.Function1;

import z1.Lambda;

final class HexByteFormatter extends Lambda implements Function1 {

    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    HexByteFormatter() {
        super(1);
    }

    public final CharSequence invoke(byte value) {
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return format;
    }

    @Override
    public Object invoke(Object o) {
        // Unboxes any Number argument to a byte; an argument that is not a Number throws
        // ClassCastException.
        return invoke(((Number) o).byteValue());
    }
}

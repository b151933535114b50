/*
 * Formats one byte as two uppercase hex digits for joinToString. invoke unboxes the Byte it is
 * given, and Formatter treats a negative byte as unsigned, so (byte)-1 becomes "FF" and 10 becomes
 * "0A".
 */
package com.vellenix.android;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HexUpperFormatter extends Lambda implements Function1 {
    public static final HexUpperFormatter INSTANCE = new HexUpperFormatter();

    HexUpperFormatter() {
        super(1);
    }

    public final CharSequence format(byte value) {
        String string = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return string;
    }

    @Override
    public Object invoke(Object value) {
        return format(((Number) value).byteValue());
    }
}

/*
 * Formats one byte as two lowercase hex digits, adding 256 to negative values so that -1 gives
 * "ff". The shared INSTANCE serves as the per-byte transform when a digest is joined into a hex
 * string.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function1;
import java.util.Arrays;

import kotlin.jvm.internal.Lambda;

final class ByteHexFormatter extends Lambda implements Function1 {
    public static final ByteHexFormatter INSTANCE = new ByteHexFormatter();
    ByteHexFormatter() { super(1); }

    public final CharSequence formatByte(byte b) {
        String format = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
        return format;
    }

    @Override
    public Object invoke(Object obj) {
        return formatByte(((Number) obj).byteValue());
    }
}

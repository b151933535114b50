/*
 * Formats one byte as two lowercase hex digits for joinToString over the SHA-256 digest of a UTF-8
 * string, so a 32-byte digest becomes 64 characters and (byte)-1 prints as "ff".
 */
package com.vellenix.android;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Sha256HexFormatter extends Lambda implements Function1 {
    public static final Sha256HexFormatter INSTANCE = new Sha256HexFormatter();

    Sha256HexFormatter() {
        super(1);
    }

    public final CharSequence format(byte value) {
        String string = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return string;
    }

    @Override
    public Object invoke(Object value) {
        return format(((Number) value).byteValue());
    }
}

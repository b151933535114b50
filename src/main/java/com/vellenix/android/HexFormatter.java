/*
 * A single-argument Kotlin function that turns one byte into two lowercase hex digits. PosterCache
 * passes INSTANCE to joinToString to render a digest as a hex string.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function1;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexFormatter extends Lambda implements Function1 {
    public static final HexFormatter INSTANCE = new HexFormatter();

    HexFormatter() {
        super(1);
    }


    public final CharSequence formatByte(byte value) {
        // For a Byte argument, %x adds 256 to negative values, so -1 formats as "ff" and 10 as
        // "0a".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    @Override
    public Object invoke(Object o) {
        // The value is unboxed through Number, so any numeric argument is narrowed to a byte.
        return formatByte(((Number) o).byteValue());
    }
}

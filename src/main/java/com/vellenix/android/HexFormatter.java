package com.vellenix.android;

import java.util.Arrays;

import z1.k_2;
import z1.l_2;

/**
 * Byte-to-hex mapper passed as the last argument of the join in PosterCache.hashKey.
 */
final class HexFormatter extends l_2 implements y1.l_2 {
    public static final HexFormatter INSTANCE = new HexFormatter();

    HexFormatter() {
        super(1);
    }


    public final CharSequence formatByte(byte value) {
        // %02x on a Byte prints it unsigned and padded: -1 gives "ff", 10 gives "0a".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        k_2.d(format, "format(...)");
        return format;
    }

    @Override
    public Object invoke(Object o) {
        return formatByte(((Number) o).byteValue());
    }
}

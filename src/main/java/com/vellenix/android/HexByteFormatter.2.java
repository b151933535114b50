/*
 * One-argument function that turns a byte into exactly two lowercase hex digits: 10 gives "0a",
 * and -1 gives "ff", because the formatter adds 256 to a negative byte.
 */
package com.vellenix.android;

import java.util.Arrays;

import z1.k_2;
import z1.l_2;

final class HexByteFormatter extends l_2 implements y1.l_2 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    HexByteFormatter() {
        super(1);
    }

    public final CharSequence invoke(byte b) {
        String formatted = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        k_2.d(formatted, "format(...)");
        return formatted;
    }

    @Override
    public Object invoke(Object obj) {
        return invoke(((Number) obj).byteValue());
    }
}

/*
 * Formats a byte as two lowercase hex digits, for example -1 as ff and 10 as 0a;
 * CatalogFingerprint passes INSTANCE to joinToString.
 */
package com.vellenix.android;

import java.util.Arrays;

final class HexFormatter extends z1.l_2 implements y1.l_2 {
    public static final HexFormatter INSTANCE = new HexFormatter();

    HexFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        return formatHexByte(((Number) obj).byteValue());
    }

    public final CharSequence formatHexByte(byte b2) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b2)}, 1));
    }
}

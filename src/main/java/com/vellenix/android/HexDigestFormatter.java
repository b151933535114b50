/*
 * One-argument function that turns a byte into two lowercase hex digits, such as 10 to "0a" and -1
 * to "ff". LicenseGate.sha256HexBytes uses it to join certificate digest bytes.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function1;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexDigestFormatter extends Lambda implements Function1 {
    public static final HexDigestFormatter INSTANCE = new HexDigestFormatter();

    HexDigestFormatter() {
        super(1);
    }

    public final CharSequence invoke(byte b) {
        String formatted = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return formatted;
    }

    @Override
    public Object invoke(Object obj) {
        // The boxed argument may be any Number; only its low byte counts, so 256 formats as "00".
        return invoke(((Number) obj).byteValue());
    }
}

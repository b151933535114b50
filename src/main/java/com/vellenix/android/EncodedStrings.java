/*
 * Turns stored hexadecimal text into UTF-8 strings at runtime and yields an empty string whenever
 * the text cannot be read as hex.
 */
package com.vellenix.android;

import kotlin.text.Charsets;

/** Valores armazenados em hexadecimal e decodificados em tempo de execução. */
public final class EncodedStrings {

    public static final EncodedStrings INSTANCE = new EncodedStrings();

    private EncodedStrings() {}

    private String hexToString(String hex) {
        // An odd length cannot form whole bytes, so the result is empty.
        if (hex.length() % 2 != 0) return "";
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length(); ) {
                int high = Character.digit(hex.charAt(i), 16);
                int low = Character.digit(hex.charAt(i + 1), 16);
                if (high < 0 || low < 0) return "";
                // Each pair forms one byte, high digit first: the pair "4a" gives 4 × 16 + 10 =
                // 74.
                data[i / 2] = (byte) ((high << 4) | low);
                i += 2;
            }
            return new String(data, Charsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String firstStoredValue() {
        return INSTANCE.hexToString(
            "68747470733a2f2f6675742e6e78636c6f75642e73697465");
    }

    public static String secondStoredValue() {
        return INSTANCE.hexToString("74546837386644396c6c74686566756c6c");
    }
}

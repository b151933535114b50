/*
 * Rebuilds a fixed token from hex fragments held in the class, checks it against a stored SHA-256
 * digest and a length range, and hands it out through a synchronized lazy value. getToken reads
 * tokenLazy, whose TokenSupplier calls readToken, which runs buildToken. decodeHex turns each
 * fragment array into bytes, and constantTimeEquals compares the digest strings. A failed check
 * throws a SecurityException out of getToken.
 */
package com.vellenix.android;

import kotlin.text.CharsKt;
import kotlin.collections.ArraysKt;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import kotlin.text.Charsets;

import java.security.MessageDigest;

import kotlin.Lazy;

public final class RetroTokenProvider {
    public static final RetroTokenProvider INSTANCE = new RetroTokenProvider();

    /**
     * Holds the bytes placed at even positions of the mixed array; it must decode to the same
     * length as tokenPartsB.
     */
    private static final String[] tokenPartsA = {
            "67cb38fa1c95", "d1749c32b146", "c7c17f3260ed",
            "2cce9d553a79", "e973d1c30526", "70d4"
    };

    private static final String[] tokenPartsB = {
            "4baad3759f69", "ed46c1d77e67", "32b72e9d982b",
            "6d7db97584cb", "026b24827fd2", "6e5f"
    };

    private static final String[] keyParts = {"1249b035", "fc6ba7"};

    private static final String[] integrityParts = {
            "4516d6b9", "a35ec987", "6cdf85dc", "55a42e8f",
            "d2fc2509", "bf0fc335", "c4fe7eac", "196f44f7"
    };

    /**
     * SYNCHRONIZED lets only one thread run buildToken while others wait for its result.
     */
    private static final Lazy tokenLazy = LazyKt.lazy(kotlin.LazyThreadSafetyMode.SYNCHRONIZED, TokenSupplier.INSTANCE);
    
    private RetroTokenProvider() {
    }

    public static final String readToken(RetroTokenProvider provider) {
        return provider.buildToken();
    }

    private final boolean constantTimeEquals(String str, String other) {
        // After the length check, every character pair is XORed into diff with no early exit, so
        // the loop always runs the full length.
        if (str.length() != other.length()) return false;
        int diff = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            diff |= str.charAt(i) ^ other.charAt(i);
        }
        return diff == 0;
    }

    private final byte[] decodeHex(String[] parts) {
        // Joins the fragments and trims them. For example, {"0a","ff"} becomes "0aff" and decodes
        // to bytes 0x0a and 0xff. An empty or odd-length result throws before any parsing.
        String hex = StringsKt.trim(ArraysKt.joinToString(parts, "", "", "", -1, "...", null)).toString();
        if (hex.length() == 0 || hex.length() % 2 != 0) {
            throw new SecurityException("retro_hex_invalid");
        }
        int size = hex.length() / 2;
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            int start = i * 2;
            String pair = hex.substring(start, start + 2);
            result[i] = (byte) Integer.parseInt(pair, CharsKt.checkRadix(16));
        }
        return result;
    }

    private final String buildToken() {
        try {
            byte[] a = decodeHex(tokenPartsA);
            byte[] b = decodeHex(tokenPartsB);

            if (a.length != b.length) {
                throw new SecurityException("retro_token_parts_invalid");
            }

            int total = a.length + b.length;
            byte[] mixed = new byte[total];
            int idxA = 0;
            int idxB = 0;
            for (int i = 0; i < total; i++) {
                // Interleaves the two arrays, so a=[1,2] and b=[3,4] give [1,3,2,4].
                mixed[i] = (i % 2 == 0) ? a[idxA++] : b[idxB++];
            }

            byte[] key = decodeHex(keyParts);
            if (key.length == 0) {
                throw new SecurityException("retro_token_key_invalid");
            }

            byte[] maskedKey = new byte[key.length];
            for (int keyIndex = 0; keyIndex < maskedKey.length; keyIndex++) {
                // The key is XORed with 0x63 before use and then repeats across the data by taking
                // j modulo its length.
                maskedKey[keyIndex] = (byte) (key[keyIndex] ^ 0x63);
            }
            byte[] decoded = new byte[total];
            for (int j = 0; j < total; j++) {
                int value = (mixed[j] & 0xFF) ^ (maskedKey[j % maskedKey.length] & 0xFF);
                // A second position-dependent mask (j*37+47)&0xFF is also XORed in: 47 for j=0, 84
                // for j=1, and 50 for j=7, since 306 wraps past 255.
                decoded[j] = (byte) ((value ^ ((j * 37 + 47) & 0xFF)) & 0xFF);
            }
            String token = new String(decoded, Charsets.UTF_8);
            String expectedIntegrity = ArraysKt.joinToString(integrityParts, "", "", "", -1, "...", null);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest covers the token plus a fixed suffix. It is rendered as lowercase hex
            // through HexFormatter and must equal the joined integrityParts.
            byte[] signatureBytes = digest.digest((token + "|retro-api-token-mobile-v4").getBytes(Charsets.UTF_8));
            String actualIntegrity = ArraysKt.joinToString(signatureBytes, "", "", "", -1, "...", HexFormatter.INSTANCE);
            if (!constantTimeEquals(actualIntegrity, expectedIntegrity)) {
                throw new SecurityException("retro_token_integrity_failed");
            }

            // The token is accepted only if it is 48 to 96 characters long.
            if (48 > token.length() || token.length() >= 97) {
                throw new SecurityException("retro_token_invalid");
            }
            return token;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so callers see the SecurityException
            // itself rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    public final String getToken() {
        return (String) tokenLazy.getValue();
    }

    public final String getBackendToken() {
        // Returns what EndpointResolver reports, not the token built by this class.
        return EndpointResolver.INSTANCE.getEndpoint();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

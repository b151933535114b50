/*
 * Rebuilds a fixed HTTPS endpoint from the hex fragments held by EndpointPartA, EndpointPartB and
 * EndpointKeys, checks it, and caches it for the whole process. getEndpoint decodes each fragment
 * array with decodeHex, interleaves the two parts and XORs them with a derived key and a position
 * mask. It then checks the URI's shape and compares a SHA-256 hex of the result plus a fixed salt
 * against the joined key parts with constantTimeEquals. Each check that fails throws a
 * SecurityException with a short reason code. ensureEndpointOrRedirect wraps this for activities
 * and sends the user to RetroIntegrityLockActivity when it throws.
 */
package com.vellenix.android;

import kotlin.text.CharsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlin.text.Charsets;

import android.app.Activity;
import android.content.Intent;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EndpointResolver {
    public static final EndpointResolver INSTANCE = new EndpointResolver();
    /**
     * Blank means not yet resolved; volatile so the unlocked read in getEndpoint sees a value
     * written inside the lock.
     */
    private static volatile String cachedEndpoint = "";

    private EndpointResolver() {
    }

    /**
     * Decodes the bundled endpoint, checks its shape and integrity hash,
     * and caches it once it is valid.
     */
    public final String getEndpoint() {
        // Double-checked locking: a lock-free read for the common case, then a second read inside
        // the lock so racing first callers decode only once.
        String cached = cachedEndpoint;
        if (!StringsKt.isBlank(cached)) {
            return cached;
        }
        synchronized (this) {
            String current = cachedEndpoint;
            if (!StringsKt.isBlank(current)) {
                return current;
            }
            byte[] first = decodeHex(EndpointPartA.INSTANCE.getEndpointPartA());
            byte[] second = decodeHex(EndpointPartB.INSTANCE.getEndpointPartB());
            // The interleave loop takes one byte from each part in turn, so with n bytes each the
            // result is 2n bytes and unequal parts would index past the shorter one.
            if (first.length != second.length) {
                throw new SecurityException("endpoint_parts_invalid");
            }
            int size = first.length + second.length;
            // Even positions come from the first part, odd positions from the second
            byte[] interleaved = new byte[size];
            int firstIndex = 0;
            int secondIndex = 0;
            for (int i = 0; i < size; i++) {
                if (i % 2 == 0) {
                    interleaved[i] = first[firstIndex];
                    firstIndex++;
                } else {
                    interleaved[i] = second[secondIndex];
                    secondIndex++;
                }
            }
            byte[] seed = decodeHex(EndpointKeys.INSTANCE.getSeedParts());
            // An empty key would make i % keyLength below divide by zero.
            if (seed.length == 0) {
                throw new SecurityException("endpoint_key_invalid");
            }
            int keyLength = seed.length;
            byte[] key = new byte[keyLength];
            for (int i = 0; i < keyLength; i++) {
                // The working key is each seed byte XORed with 0x57.
                key[i] = (byte) (seed[i] ^ 0x57);
            }
            byte[] decoded = new byte[size];
            for (int i = 0; i < size; i++) {
                // Each byte is the interleaved byte XOR the key byte (cycling by i % keyLength)
                // XOR the mask (i * 31 + 83) & 0xff; the mask is 83 for i = 0, 114 for i = 1 and
                // 362 & 0xff = 106 for i = 9.
                decoded[i] = (byte) (((i * 31 + 83) & 0xff) ^ ((interleaved[i] & 0xff) ^ (key[i % keyLength] & 0xff)));
            }
            // Whitespace and then trailing slashes are removed before hashing, so this normalized
            // string is what must match the stored hash.
            String endpoint = StringsKt.trimEnd(StringsKt.trim(new String(decoded, Charsets.UTF_8)).toString(), '/');
            URI uri;
            try {
                uri = new URI(endpoint);
            } catch (Throwable e) {
                throw new SecurityException("endpoint_uri_invalid");
            }
            // Scheme is compared ignoring case; a bad scheme, a null or blank host, or a length
            // outside the range below all end at the endpoint_scheme_invalid throw.
            if (StringsKt.equals(uri.getScheme(), "https", true)) {
                String host = uri.getHost();
                if (host != null && !StringsKt.isBlank(host)) {
                    int length = endpoint.length();
                    // Accepts 18 to 96 characters inclusive.
                    if (18 <= length && length < 97) {
                        int port = uri.getPort();
                        // Rejects user info, query and fragment, and allows only no explicit port
                        // or port 443.
                        if (uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
                                && (port == -1 || port == 443)) {
                            String path = uri.getPath();
                            // Only an empty path or a single "/" is accepted.
                            if (StringsKt.isBlank(path == null ? "" : path) || "/".equals(uri.getPath())) {
                                // Concatenates the eight key parts with no separator into one hex
                                // string; limit -1 means no truncation.
                                String expectedHash = ArraysKt.joinToString(EndpointKeys.INSTANCE.getKeyParts(), "", "", "", -1, "...", null);
                                // The digest covers the endpoint plus the fixed
                                // "|retro-endpoint-mobile-v4" suffix, so changing either changes
                                // the expected hash.
                                if (!constantTimeEquals(sha256Hex(endpoint + "|retro-endpoint-mobile-v4"), expectedHash)) {
                                    throw new SecurityException("endpoint_integrity_failed");
                                }
                                // Cached only after every check passes; a failure leaves the cache
                                // blank, so the next call decodes again from scratch.
                                cachedEndpoint = endpoint;
                                return endpoint;
                            }
                        }
                        throw new SecurityException("endpoint_shape_invalid");
                    }
                }
            }
            throw new SecurityException("endpoint_scheme_invalid");
        }
    }

    /**
     * Joins and trims the parts, requires a non-empty even-length string, then reads two
     * characters per byte, e.g. "0a1f" gives bytes 10 and 31; a non-hex pair throws
     * NumberFormatException from parseInt.
     */
    private final byte[] decodeHex(String[] parts) {
        String hex = StringsKt.trim(ArraysKt.joinToString(parts, "", "", "", -1, "...", null)).toString();
        if (hex.length() == 0 || hex.length() % 2 != 0) {
            throw new SecurityException("hex_invalid");
        }
        int size = hex.length() / 2;
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            int offset = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), CharsKt.checkRadix(16));
        }
        return bytes;
    }

    private final String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            // Formatting a Byte with %02x treats negatives as unsigned, e.g. -1 becomes "ff", so
            // every digest byte yields exactly two lowercase hex digits.
            return ArraysKt.joinToString(digest.digest(bytes), "", "", "", -1, "...", item -> String.format("%02x", ((Number) item).byteValue()));
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Lengths differ gives an early false; otherwise every character difference is ORed in, so the
     * loop runs the full length whatever the position of the first mismatch.
     */
    private final boolean constantTimeEquals(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }

    /**
     * Returns true when the endpoint resolves; on any Throwable it opens the lock screen as a
     * fresh cleared task and finishes the affinity, or just finishes this activity if launching
     * fails, and returns false.
     */
    public final boolean ensureEndpointOrRedirect(Activity activity) {
        try {
            getEndpoint();
            return true;
        } catch (Throwable e) {
            try {
                Intent intent = new Intent(activity, RetroIntegrityLockActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finishAffinity();
            } catch (Throwable e1) {
                activity.finish();
            }
            return false;
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast rethrows the original exception; the RuntimeException return type
        // only lets callers write throw sneakyThrow(e) to satisfy the compiler.
        throw (T) thrown;
    }
}

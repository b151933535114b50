/*
 * Checks a brand label against a SHA-256 digest stored as hex chunks, and can replace an
 * activity's screen with an integrity error. currentSignatureLabel asks NativeRetroCore for its
 * label when the bridge is available and keeps it only if its SHA-256 hex matches the joined
 * expected chunks. Otherwise it returns the text decoded from the fallback chunks.
 * isValidSignature needs its input to equal that label and also to hash to the expected digest.
 * showTamperScreen builds the error view in code and sets it as the activity content.
 */
package com.vellenix.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IntegrityGuard {
    @NotNull
    private static final String[] fallbackLabelChunks = new String[]{"44657365", "6e766f6c", "7669646f", "20706f72", "20544845", "46554c4c"};
    @NotNull
    private static final String[] expectedSignatureChunks = new String[]{"7388e22b7a14c43c", "970a903ee2e8dcfc", "157573caea9a57b6", "ab2a2b5c1f92b1e0"};
    public static final IntegrityGuard INSTANCE = new IntegrityGuard();

    private IntegrityGuard() {
    }

    public static final void showTamperScreen(@NotNull final Activity activityRef) {
        // Nothing is shown on an activity that is finishing or already destroyed.
        if (!activityRef.isFinishing() && !activityRef.isDestroyed()) {
            // 8192 = FLAG_SECURE
            activityRef.getWindow().addFlags(8192);
            float density = activityRef.getResources().getDisplayMetrics().density;
            LinearLayout layout = new LinearLayout(activityRef);
            // 1 is LinearLayout.VERTICAL and 17 is Gravity.CENTER, so the two texts stack in the
            // middle of the screen.
            layout.setOrientation(1);
            layout.setGravity(17);
            layout.setPadding(scale(density, 28), scale(density, 28), scale(density, 28), scale(density, 28));
            layout.setBackgroundColor(Color.rgb(5, 8, 14));
            TextView title = new TextView(activityRef);
            title.setText("Integridade do aplicativo inválida");
            // -1 is opaque white as an ARGB int.
            title.setTextColor(-1);
            title.setTextSize(20.0F);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(17);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            layout.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView subtitle = new TextView(activityRef);
            subtitle.setText("Reinstale uma versão original assinada pela ACMESOFT.");
            // -1073741825 is 0xBFFFFFFF, which is white at about 75% opacity.
            subtitle.setTextColor(-1073741825);
            subtitle.setTextSize(13.0F);
            subtitle.setGravity(17);
            subtitle.setPadding(0, scale(density, 10), 0, 0);
            layout.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
            activityRef.setContentView(layout);
        }
    }

    /**
     * Converts dp to pixels, truncating. Example: 28 at density 2.75 gives 77.
     */
    private static final int scale(float density, int value) {
        return (int) ((float) value * density);
    }

    /**
     * Concatenates the chunks, turns each pair of hex digits into one byte and decodes the bytes
     * as UTF-8. An odd trailing digit is ignored. Any invalid digit makes the result the empty
     * string.
     */
    private final String decodeHex(String[] chunks) {
        String decoded = "";
        try {
            String joined = ArraysKt.joinToString(chunks, "", "", "", -1, "...", null);
            byte[] raw = new byte[joined.length() / 2];

            for (int i = 0; i + 1 < joined.length(); i += 2) {
                String pair = joined.substring(i, i + 2);
                raw[i / 2] = (byte) Integer.parseInt(pair, CharsKt.checkRadix(16));
            }

            decoded = new String(raw, Charsets.UTF_8);
        } catch (Throwable e) {
        }
        return decoded;
    }

    @NotNull
    public static final String currentSignatureLabel() {
        String value;
        try {
            NativeRetroCore instance = NativeRetroCore.INSTANCE;
            // A missing bridge or any thrown error leaves the label empty, which forces the
            // fallback below.
            value = instance.bridgeAvailable() ? instance.nativeBrandLabel() : "";
        } catch (Throwable e) {
            value = "";
        }

        // Usa o rótulo nativo só se o hash SHA-256 dele for o esperado
        if (!StringsKt.isBlank(value) && StringsKt.equals(INSTANCE.sha256Hex(value), ArraysKt.joinToString(expectedSignatureChunks, "", "", "", -1, "...", null), true)) {
            return value;
        }

        return INSTANCE.decodeHex(fallbackLabelChunks);
    }

    /**
     * Hashes the UTF-8 bytes and writes each of the 32 digest bytes as two lowercase hex digits,
     * 64 characters in all, the same length as the four 16-digit expected chunks. On failure it
     * returns "", which never matches.
     */
    private final String sha256Hex(String value) {
        String hex = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            hex = ArraysKt.joinToString(digest.digest(bytes), "", "", "", -1, "...", IntegrityGuard.HexByteFormatter.INSTANCE);
        } catch (Throwable e) {
        }
        return hex;
    }

    public static final boolean isValidSignature(@Nullable CharSequence value) {
        String text;
        if (value != null) {
            text = value.toString();
        } else {
            text = null;
        }

        if (text == null) {
            text = "";
        }
        // Null input is treated as "". Equality with the current label alone is not enough: when
        // the fallback label is in use, the input must still hash to the expected digest.
        return Intrinsics.areEqual(text, currentSignatureLabel())
            && StringsKt.equals(INSTANCE.sha256Hex(text), ArraysKt.joinToString(expectedSignatureChunks, "", "", "", -1, "...", null), true);
    }

    /**
     * Kotlin Function1 that joinToString uses to render each digest byte.
     */
    static final class HexByteFormatter extends Lambda implements Function1 {
        public static final HexByteFormatter INSTANCE = new HexByteFormatter();

        HexByteFormatter() {
            super(1);
        }

        @NotNull
        public final CharSequence invoke(byte b) {
            // For a Byte argument, %02x prints the unsigned value, so -1 becomes "ff" and 10
            // becomes "0a".
            String s = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
            return s;
        }

        @Override
        public Object invoke(Object o) {
            // Bridge used by generic callers: it unboxes the Number and delegates to the byte
            // overload.
            return invoke(((Number) o).byteValue());
        }
    }

}

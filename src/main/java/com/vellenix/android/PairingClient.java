/*
 * Asks the panel's users route to create a device pairing code and to report that code's state.
 * Both public calls go through fetchPairing, which normalizes the MAC, posts a form naming the
 * action and maps the JSON reply onto an immutable Pairing. Every failure returns null instead of
 * throwing, so callers must check for null.
 */
package com.vellenix.android;

import kotlin.LazyKt;
import kotlin.text.StringsKt;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.FormBody;

import android.content.Context;

import kotlin.Lazy;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class PairingClient {

    public static final PairingClient INSTANCE = new PairingClient();

    private static final Lazy clientLazy = LazyKt.lazy(PairingHttpClientFactory.INSTANCE);

    /**
     * Value holder for one pairing reply, with equality, hash and text form over all five fields.
     */
    public static final class Pairing {
        private final String status;
        private final String code;
        private final int expiresIn;
        private final boolean claimed;
        private final String message;

        public Pairing(String status, String code, int expiresIn, boolean claimed, String message) {
            this.status = status;
            this.code = code;
            this.expiresIn = expiresIn;
            this.claimed = claimed;
            this.message = message;
        }

        public final boolean isClaimed() {
            return claimed;
        }

        public final String getCode() {
            return code;
        }

        public final String getMessage() {
            return message;
        }

        public final String getStatus() {
            return status;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Pairing)) {
                return false;
            }
            Pairing pairing = (Pairing) other;
            return Intrinsics.areEqual(status, pairing.status)
                && Intrinsics.areEqual(code, pairing.code)
                && expiresIn == pairing.expiresIn
                && claimed == pairing.claimed
                && Intrinsics.areEqual(message, pairing.message);
        }

        @Override
        public int hashCode() {
            // Pairings built by fetchPairing always have non-null strings here, because optString
            // returns an empty string for a missing key.
            return (((status.hashCode() * 31 + code.hashCode()) * 31 + expiresIn) * 31
                + Boolean.hashCode(claimed)) * 31 + message.hashCode();
        }

        @Override
        public String toString() {
            return "Pairing(status=" + status + ", code=" + code + ", expiresIn=" + expiresIn
                + ", claimed=" + claimed + ", message=" + message + ")";
        }
    }

    private PairingClient() {}

    public final Pairing createPairing(Context context, String mac) {
        // The empty code fails the blank check in fetchPairing, so the create request carries no
        // code field.
        return fetchPairing(context, mac, "pairing_create", "");
    }

    public final Pairing getPairingStatus(Context context, String mac, String code) {
        return fetchPairing(context, mac, "pairing_status", code);
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    private final Pairing fetchPairing(Context context, String mac, String action, String providedCode) {
        // A MAC that normalizes to blank returns null before any network call.
        String normalized = DeviceMacId.normalizeMac(mac);
        boolean isEmpty = StringsKt.isBlank(normalized);
        if (isEmpty) {
            return null;
        }

        try {
            FormBody.Builder formBuilder = new FormBody.Builder()
                .add("api_action", action)
                .add("mac", normalized)
                .add("device_type", TvDeviceDetector.getDeviceTypeName(context));

            // Only a non-blank code is sent, so a status poll with a blank code differs from a
            // create request only in its action.
            if (!StringsKt.isBlank(providedCode)) {
                formBuilder.add("code", providedCode);
            }

            FormBody requestBody = formBuilder.build();
            Request request = new Request.Builder()
                .url(PanelApi.PanelRoutes.users())
                .post(requestBody)
                .header("Cache-Control", "no-cache, no-store")
                .build();

            // execute() blocks, so these methods must run off the main thread; try-with-resources
            // closes the response on every path.
            try (Response response = getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                String rawBody = body != null ? body.string() : null;
                // A missing body becomes an empty string, which fails JSON parsing below and so
                // yields null.
                String trimmed = StringsKt.trim(rawBody != null ? rawBody : "").toString();

                JSONObject json;
                try {
                    json = new JSONObject(trimmed);
                } catch (Throwable t) {
                    json = null;
                }

                // The HTTP status code is not checked: any body that parses as a JSON object
                // becomes a Pairing, and missing keys map to "", 0 or false.
                if (json == null) {
                    return null;
                } else {
                    Pairing result = new Pairing(
                        json.optString("status"),
                        json.optString("code"),
                        json.optInt("expires_in"),
                        json.optBoolean("claimed"),
                        json.optString("message")
                    );
                    return result;
                }
            }
        } catch (Exception e) {
            // Network, IO and form-building errors all give null, the same result as a blank MAC
            // or an unparseable reply.
            return null;
        }
    }
}

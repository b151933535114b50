package com.vellenix.android;

import G1.n_2;

import K1.aa_2;
import K1.ac_2;
import K1.ae_2;
import K1.af_2;
import K1.s_2;

import android.content.Context;

import k1.e_2;
import k1.f_2;

import org.json.JSONObject;

import z1.k_2;

/**
 * Sends pairing requests for a device to the users endpoint and turns the JSON reply into a
 * Pairing. Any failure returns null instead of throwing.
 */
public final class PairingClient {

    public static final PairingClient INSTANCE = new PairingClient();

    private static final e_2 clientLazy = f_2.b(PairingHttpClientFactory.INSTANCE);

    /**
     * hashCode calls hashCode on each string directly, so all three strings must be non-null.
     * JSONObject.optString gives "" for missing keys, so fetchPairing never passes null.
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
            return k_2.a(status, pairing.status)
                && k_2.a(code, pairing.code)
                && expiresIn == pairing.expiresIn
                && claimed == pairing.claimed
                && k_2.a(message, pairing.message);
        }

        @Override
        public int hashCode() {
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
        // The empty code means no "code" field is added to the form.
        return fetchPairing(context, mac, "pairing_create", "");
    }

    public final Pairing getPairingStatus(Context context, String mac, String code) {
        return fetchPairing(context, mac, "pairing_status", code);
    }

    private final aa_2 getClient() {
        return (aa_2) clientLazy.getValue();
    }

    /**
     * Returns null when the normalized MAC is empty, the request fails, or the body is not a JSON
     * object. Missing fields become "", 0 and false, so a non-null result does not mean success.
     * Callers must check status or claimed.
     */
    private final Pairing fetchPairing(Context context, String mac, String action, String providedCode) {
        String normalized = DeviceMacId.normalizeMac(mac);
        boolean isEmpty = n_2.u(normalized);
        if (isEmpty) {
            return null;
        }

        try {
            s_2.a_2 formBuilder = new s_2.a_2(null, 1, null)
                .a("api_action", action)
                .a("mac", normalized)
                .a("device_type", TvDeviceDetector.getDeviceTypeName(context));

            if (!n_2.u(providedCode)) {
                formBuilder.a("code", providedCode);
            }

            s_2 requestBody = formBuilder.b();
            // The no-cache header asks caches not to answer status polls with an old reply.
            ac_2 request = new ac_2.a_2()
                .k(PanelApi.PanelRoutes.getUsersUrl())
                .h(requestBody)
                .e("Cache-Control", "no-cache, no-store")
                .b();

            try (ae_2 response = getClient().a(request).b()) {
                af_2 body = response.b();
                String rawBody = body != null ? body.aj() : null;
                // A missing body becomes "", which fails to parse and returns null.
                String trimmed = n_2.G0(rawBody != null ? rawBody : "").toString();

                JSONObject json;
                try {
                    json = new JSONObject(trimmed);
                } catch (Throwable t) {
                    json = null;
                }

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
            return null;
        }
    }
}

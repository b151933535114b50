package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import k1.l_2;
import k1.m_2;

/**
 * Reads "sports_api_url" from the "remote_general_config" preferences, opened with mode 0
 * (MODE_PRIVATE).
 */
public final class SportsApiConfig {
    public static final SportsApiConfig INSTANCE = new SportsApiConfig();

    private SportsApiConfig() {
    }

    // Removes a stored API url that is set but not a valid http(s) address.
    public static final void clearInvalidApiUrl(Context context, boolean strict) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("remote_general_config", 0);
        String string = sharedPreferences.getString("sports_api_url", "");
        if (string == null) {
            string = "";
        }
        String storedUrl = G1.n_2.G0(string).toString();
        // Returns early for an unset or valid value, so apply() runs only when an entry is
        // actually removed.
        if (G1.n_2.u(storedUrl) || INSTANCE.isValidUrl(storedUrl)) {
            return;
        }
        sharedPreferences.edit().remove("sports_api_url").apply();
    }

    private final boolean isValidUrl(String str) {
        Object result;
        try {
            Uri uri = Uri.parse(str);
            String host;
            // Only http or https in any letter case, plus a host, is accepted; any exception while
            // parsing counts as invalid.
            result = l_2.a((G1.n_2.s(uri.getScheme(), "https", true) || G1.n_2.s(uri.getScheme(), "http", true)) && (host = uri.getHost()) != null && !G1.n_2.u(host));
        } catch (Throwable th) {
            result = l_2.a(m_2.a(th));
        }
        Boolean bool = Boolean.FALSE;
        if (l_2.c(result)) {
            result = bool;
        }
        return ((Boolean) result).booleanValue();
    }

    // Returns the stored API url if valid, otherwise the built-in default.
    public static final String getSportsApiUrl(Context context, boolean validateStored, boolean strict) {
        // Failures during cleanup are swallowed; the read below runs either way.
        if (validateStored || strict) {
            try {
                clearInvalidApiUrl(context, strict);
                l_2.a(k1.u_2.a);
            } catch (Throwable th) {
                l_2.a(m_2.a(th));
            }
        }
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("remote_general_config", 0);
        String string = sharedPreferences.getString("sports_api_url", "");
        if (string == null) {
            string = "";
        }
        String storedUrl = G1.n_2.G0(string).toString();
        // An invalid stored value is treated as absent and the endpoint from EncodedStrings is
        // used instead.
        if (!INSTANCE.isValidUrl(storedUrl)) {
            storedUrl = null;
        }
        if (storedUrl == null) {
            storedUrl = "";
        }
        return G1.n_2.u(storedUrl) ? EncodedStrings.getEndpointUrl() : storedUrl;
    }
}

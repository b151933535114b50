/*
 * Resolves the base URL for the sports API. It reads key "sports_api_url" from the private
 * preferences file "remote_general_config" and accepts the value only if it is an http or https
 * URL with a non-blank host. Otherwise `getSportsApiUrl` returns
 * `EncodedStrings.firstStoredValue()`. `clearInvalidApiUrl` can first delete a stored value that
 * is non-blank but invalid. Both entry points are static, and the singleton exists to reach
 * `isValidUrl`.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import kotlin.Result;
import kotlin.ResultKt;

public final class SportsApiConfig {
    public static final SportsApiConfig INSTANCE = new SportsApiConfig();

    private SportsApiConfig() {
    }

    // Removes a stored API url that is set but not a valid http(s) address.
    public static final void clearInvalidApiUrl(Context context, boolean strict) {
        // Uses the application context, so holding the preferences does not keep an activity
        // alive.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        String string = sharedPreferences.getString("sports_api_url", "");
        if (string == null) {
            string = "";
        }
        String storedUrl = StringsKt.trim(string).toString();
        // A blank value is left in place, and only a non-blank invalid value is removed.
        if (StringsKt.isBlank(storedUrl) || INSTANCE.isValidUrl(storedUrl)) {
            return;
        }
        // `apply` writes to disk in the background but updates the in-memory preferences at once,
        // so the read that follows in `getSportsApiUrl` already sees the key gone.
        sharedPreferences.edit().remove("sports_api_url").apply();
    }

    private final boolean isValidUrl(String url) {
        Object result;
        try {
            Uri uri = Uri.parse(url);
            String host;
            result = (StringsKt.equals(uri.getScheme(), "https", true) || StringsKt.equals(uri.getScheme(), "http", true)) && (host = uri.getHost()) != null && !StringsKt.isBlank(host);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if (result instanceof Result.Failure) {
            result = Boolean.FALSE;
        }
        return ((Boolean) result).booleanValue();
    }

    // Returns the stored API url if valid, otherwise the built-in default.
    public static final String getSportsApiUrl(Context context, boolean validateStored, boolean strict) {
        // Failures while clearing are swallowed. The value is validated again below, so an invalid
        // stored URL is never returned either way.
        if (validateStored || strict) {
            try {
                clearInvalidApiUrl(context, strict);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("remote_general_config", 0);
        String string = sharedPreferences.getString("sports_api_url", "");
        if (string == null) {
            string = "";
        }
        String storedUrl = StringsKt.trim(string).toString();
        // Invalid and blank values both end up as "", which selects the built-in fallback.
        if (!INSTANCE.isValidUrl(storedUrl)) {
            storedUrl = null;
        }
        if (storedUrl == null) {
            storedUrl = "";
        }
        return StringsKt.isBlank(storedUrl) ? EncodedStrings.firstStoredValue() : storedUrl;
    }
}

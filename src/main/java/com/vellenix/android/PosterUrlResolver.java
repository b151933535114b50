/*
 * Turns raw image fields from server JSON into absolute http or https URLs. pickPosterUrl searches
 * the info object, then the root, then movie_data, and pickImageUrl tries the given keys in order,
 * taking the first value that becomes a valid URL. A value counts when it is already absolute, is
 * a TMDB path under a poster_path or backdrop_path key, or is a relative path joined to a host.
 * That host comes from the argument or from stored preferences. The string-returning methods give
 * "" rather than null when nothing usable is found.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class PosterUrlResolver {
    public static final PosterUrlResolver INSTANCE = new PosterUrlResolver();

    private PosterUrlResolver() {
    }

    /**
     * A null object, such as a missing info section, gives "". Blank values are skipped, and a
     * value that does not end up as an http(s) URL moves on to the next key.
     */
    public final String pickImageUrl(Context ctx, String host, JSONObject info, List<String> keys) {
        if (info == null) {
            return "";
        }
        for (String key : keys) {
            String raw = StringsKt.trim((CharSequence) info.optString(key, "")).toString();
            if (StringsKt.isBlank(raw)) {
                continue;
            }
            // buildTmdbUrl also returns values that are already absolute, so only non-URL values
            // reach resolveImageUrl.
            String tmdb = this.buildTmdbUrl(key, raw);
            String resolved = (StringsKt.isBlank(tmdb) ? this.resolveImageUrl(ctx, raw, host) : tmdb);
            if (this.isValidUrl(resolved)) {
                return resolved;
            }
        }
        return "";
    }

    public final String pickPosterUrl(Context ctx, String host, JSONObject root, List<String> keys) {
        if (root == null) {
            return "";
        }
        String fromInfo = this.pickImageUrl(ctx, host, root.optJSONObject("info"), keys);
        if (!StringsKt.isBlank(fromInfo)) {
            return fromInfo;
        }
        String fromRoot = this.pickImageUrl(ctx, host, root, keys);
        if (!StringsKt.isBlank(fromRoot)) {
            return fromRoot;
        }
        return this.pickImageUrl(ctx, host, root.optJSONObject("movie_data"), keys);
    }

    public final String resolveImageUrl(Context ctx, String raw, String host) {
        String value = this.normalizeUrl(raw);
        if (StringsKt.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase(Locale.US);
        // The words null, undefined and false, in any case, count as no image.
        switch (lower) {
            case "null":
            case "undefined":
            case "false":
                return "";
        }
        if (StringsKt.startsWith(lower, "http://", false) || StringsKt.startsWith(lower, "https://", false)) {
            return this.encodeUrlSpaces(value);
        }
        String baseHost = this.resolveHost(ctx, host);
        // protocol-relative URL: take the scheme from the host
        if (StringsKt.startsWith(value, "//", false)) {
            String scheme = StringsKt.startsWith(baseHost.toLowerCase(Locale.US), "https://", false) ? "https" : "http";
            return this.encodeUrlSpaces((scheme + ":" + value));
        }
        if (StringsKt.isBlank(baseHost)) {
            return "";
        }
        String cleanHost = StringsKt.trimEnd(baseHost, '/');
        String joined = (StringsKt.startsWith(value, "/", false)) ? (cleanHost + value) : (this.isImageUrl(value)) ? (cleanHost + "/" + StringsKt.trimStart(value, '/')) : "";
        return this.encodeUrlSpaces(joined);
    }

    /**
     * When bit 4 of mask is set, host is dropped, so resolveHost falls back to the stored host;
     * marker is unused.
     */
    public static String resolveImageUrl$default(PosterUrlResolver posterUrlResolver, Context context, String raw, String host, int mask, Object marker) {
        if ((mask & 4) != 0) {
            host = null;
        }
        return posterUrlResolver.resolveImageUrl(context, raw, host);
    }

    public final boolean isValidUrl(String url) {
        String clean = this.normalizeUrl(url);
        if (StringsKt.isBlank(clean)) {
            return false;
        }
        String lower = clean.toLowerCase(Locale.US);
        return (StringsKt.startsWith(lower, "http://", false) || StringsKt.startsWith(lower, "https://", false)) && !Intrinsics.areEqual(lower, "null");
    }

    private final String buildTmdbUrl(String key, String raw) {
        String clean = this.normalizeUrl(raw);
        if (StringsKt.isBlank(clean)) {
            return "";
        }
        if (this.isValidUrl(clean)) {
            return clean;
        }
        String lowerKey = key.toLowerCase(Locale.US);
        return ((StringsKt.contains((CharSequence) lowerKey, (CharSequence) "poster_path", false) || StringsKt.contains((CharSequence) lowerKey, (CharSequence) "backdrop_path", false)) && StringsKt.startsWith(clean, "/", false)) ? ("https://image.tmdb.org/t/p/" + (StringsKt.contains((CharSequence) lowerKey, (CharSequence) "backdrop", false) ? "w780" : "w500") + clean) : "";
    }

    private final String normalizeUrl(String raw) {
        String clean = StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.trim(StringsKt.trim((CharSequence) ((raw != null) ? raw : "")).toString(), '"', '\'', ' '), "\\/", "/", false), "&amp;", "&", false), "&#038;", "&", false), "\\u0026", "&", false);
        return StringsKt.trim((CharSequence) clean).toString();
    }

    /**
     * An explicit host wins after trimming and removing trailing slashes; otherwise the "host"
     * value from the "iptv" preferences is used, and any failure gives "".
     */
    private final String resolveHost(Context ctx, String host) {
        String clean = StringsKt.trimEnd(((host != null) ? StringsKt.trim((CharSequence) host).toString() : ""), '/');
        if (!StringsKt.isBlank(clean)) {
            return clean;
        }
        try {
            if (ctx != null) {
                Context applicationContext = ctx.getApplicationContext();
                if (applicationContext != null) {
                    SharedPreferences prefs = applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        String storedHost = prefs.getString("host", "");
                        if (storedHost != null) {
                            String trimmed = StringsKt.trim((CharSequence) storedHost).toString();
                            if (trimmed != null) {
                                return StringsKt.trimEnd(trimmed, '/');
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The query string is ignored, so "pic.PNG?v=2" passes; common image extensions, or paths
     * containing /images/, /movie/, /series/, poster or cover, are accepted.
     */
    private final boolean isImageUrl(String url) {
        String lower = url.toLowerCase(Locale.US);
        String clean = StringsKt.substringBefore(lower, '?', lower);
        return StringsKt.endsWith(clean, ".jpg", false) || StringsKt.endsWith(clean, ".jpeg", false) || StringsKt.endsWith(clean, ".png", false) || StringsKt.endsWith(clean, ".webp", false) || StringsKt.endsWith(clean, ".gif", false) || StringsKt.contains((CharSequence) clean, (CharSequence) "/images/", false) || StringsKt.contains((CharSequence) clean, (CharSequence) "/movie/", false) || StringsKt.contains((CharSequence) clean, (CharSequence) "/series/", false) || StringsKt.contains((CharSequence) clean, (CharSequence) "poster", false) || StringsKt.contains((CharSequence) clean, (CharSequence) "cover", false);
    }

    /**
     * Only spaces are encoded; every other character is left as it is.
     */
    private final String encodeUrlSpaces(String url) {
        return StringsKt.replace(url, " ", "%20", false);
    }
}

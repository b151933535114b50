/*
 * Derives backend base URLs, section links and authenticated OkHttp GET requests from the sports
 * API URL stored through SportsApiConfig. When nothing is stored, EncodedStrings supplies a
 * fallback URL. resolveBaseUrl reduces a URL to scheme, authority and a trimmed path.
 * buildUrlWithQuery and resolveUrl append paths to that base, and the former also re-adds the
 * stored query string. buildRequest adds the token chosen by resolveToken as both a Bearer
 * Authorization header and an X-API-Token header. Parse failures in these helpers give empty
 * strings or fallback URLs instead of exceptions.
 */
package com.vellenix.android;

import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import okhttp3.Request;

import android.content.Context;
import android.net.Uri;

import java.util.Comparator;
import java.util.Iterator;


/**
 * Builds backend URLs and HTTP requests from the stored source URL,
 * falling back to the default source.
 */
public final class SourceConfig {
    public static final SourceConfig INSTANCE = new SourceConfig();

    private SourceConfig() {
    }

    /**
     * The query is dropped; only scheme, encoded authority and an adjusted path remain, and a
     * missing scheme or authority or any exception gives "".
     */
    private final String resolveBaseUrl(Context context) {
        String storedUrl = getStoredUrl(context);
        if (StringsKt.isBlank(storedUrl)) {
            return "";
        }
        try {
            Uri uri = Uri.parse(storedUrl);
            String scheme = uri.getScheme();
            if (scheme == null) {
                scheme = "";
            }
            String encodedAuthority = uri.getEncodedAuthority();
            if (encodedAuthority == null) {
                encodedAuthority = "";
            }
            if (StringsKt.isBlank(scheme) || StringsKt.isBlank(encodedAuthority)) {
                return "";
            }
            String encodedPath = uri.getEncodedPath();
            // Trailing slashes are trimmed first, so "/app/jogos/" still matches the "/jogos"
            // suffix.
            String path = StringsKt.trimEnd(encodedPath == null ? "" : encodedPath, '/');
            // Strip a known section suffix, otherwise keep only the first path segment
            Iterator iterator = CollectionsKt.sortedWith(CollectionsKt.listOf(new String[]{"/jogos", "/ao-vivo", "/jogos-hoje", "/jogos-amanha",
                    "/campeonatos", "/classification/brasileirao", "/classification/premier-league", "/basquete"}), new PathLengthComparator()).iterator();
            String matchedSuffix = null;
            // The first suffix matched wins, in the longest-first order from PathLengthComparator.
            while (iterator.hasNext()) {
                String suffix = (String) iterator.next();
                if (StringsKt.endsWith(path, suffix, true)) {
                    matchedSuffix = suffix;
                    break;
                }
            }
            if (matchedSuffix != null) {
                // Removes the suffix and any slashes it leaves behind, e.g. "/app/jogos" becomes
                // "/app".
                path = StringsKt.trimEnd(StringsKt.dropLast(path, matchedSuffix.length()), '/');
            } else if (!StringsKt.isBlank(path) && !"/".equals(path)) {
                // Drops only the last segment: "/a/b/c" becomes "/a/b", and "/page" (last slash at
                // index 0) becomes "".
                int slash = StringsKt.lastIndexOf(path, '/', StringsKt.getLastIndex(path), false);
                if (slash > 0) {
                    path = path.substring(0, slash);
                } else {
                    path = "";
                }
            }
            return scheme + "://" + encodedAuthority + path;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Uses EncodedStrings.firstStoredValue() when the stored value gives nothing.
     */
    private final String getStoredUrl(Context context) {
        String storedUrl = StringsKt.trim(SportsApiConfig.getSportsApiUrl(context, false, false)).toString();
        // A blank stored URL is replaced by EncodedStrings.firstStoredValue().
        return StringsKt.isBlank(storedUrl) ? EncodedStrings.firstStoredValue() : storedUrl;
    }

    private final String buildPath(String path) {
        // Ignores the stored URL and uses firstStoredValue() as the base; a blank base gives "",
        // otherwise the two sides are joined with exactly one "/".
        String base = StringsKt.trimEnd(EncodedStrings.firstStoredValue(), '/');
        return StringsKt.isBlank(base) ? "" : base + "/" + StringsKt.trimStart(path, '/');
    }

    private final String buildUrlWithQuery(Context context, String path) {
        String base = resolveBaseUrl(context);
        if (StringsKt.isBlank(base)) {
            return "";
        }
        String query = getQueryString(context);
        String url = StringsKt.trimEnd(base, '/') + "/" + StringsKt.trimStart(path, '/');
        // The stored URL's encoded query is appended unchanged after "?".
        return !StringsKt.isBlank(query) ? url + "?" + query : url;
    }

    private final String getQueryString(Context context) {
        try {
            // Only the query of the stored URL is read, in its encoded form.
            String encodedQuery = Uri.parse(SportsApiConfig.getSportsApiUrl(context, false, false)).getEncodedQuery();
            return StringsKt.trim(encodedQuery == null ? "" : encodedQuery).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Token order: the request URL's own token parameter, then the stored URL's token, then
     * EncodedStrings.secondStoredValue().
     */
    private final String resolveToken(Context context, String url) {
        String token;
        try {
            String queryParameter = Uri.parse(url).getQueryParameter("token");
            token = StringsKt.trim(queryParameter == null ? "" : queryParameter).toString();
        } catch (Throwable e) {
            token = "";
        }
        if (!StringsKt.isBlank(token)) {
            return token;
        }
        String storedUrl = SportsApiConfig.getSportsApiUrl(context, false, false);
        String storedToken;
        try {
            String queryParameter = Uri.parse(storedUrl).getQueryParameter("token");
            storedToken = StringsKt.trim(queryParameter == null ? "" : queryParameter).toString();
        } catch (Throwable e) {
            storedToken = "";
        }
        if (!StringsKt.isBlank(storedToken)) {
            // The stored token is only sent to the host it was configured for
            String storedHost;
            try {
                String host = Uri.parse(storedUrl).getHost();
                storedHost = host == null ? "" : host;
            } catch (Throwable e) {
                storedHost = "";
            }
            String requestHost;
            try {
                String host = Uri.parse(url).getHost();
                requestHost = host == null ? "" : host;
            } catch (Throwable e) {
                requestHost = "";
            }
            // Host comparison ignores case, and a blank stored host never matches, so the stored
            // token is not sent elsewhere.
            if (!StringsKt.isBlank(storedHost) && StringsKt.equals(storedHost, requestHost, true)) {
                return storedToken;
            }
        }
        // This final fallback may be blank, in which case buildRequest adds no token headers.
        return EncodedStrings.secondStoredValue();
    }

    public final String resolveUrl(Context context, String url) {
        String trimmed = StringsKt.trim(url).toString();
        if (StringsKt.isBlank(trimmed)) {
            return "";
        }
        // Absolute http or https URLs are kept; relative ones are joined to the base, or returned
        // trimmed but unchanged when the base is blank.
        if (!StringsKt.startsWith(trimmed, "https://", true) && !StringsKt.startsWith(trimmed, "http://", true)) {
            String base = resolveBaseUrl(context);
            if (!StringsKt.isBlank(base)) {
                trimmed = StringsKt.trimEnd(base, '/') + "/" + StringsKt.trimStart(trimmed, '/');
            }
        }
        return trimmed;
    }

    public final String getGamesUrl() {
        // Needs no context; it uses only the EncodedStrings base.
        return buildPath("/jogos");
    }

    public final String getGamesLink(Context context) {
        String storedUrl = getStoredUrl(context);
        try {
            String encodedPath = Uri.parse(storedUrl).getEncodedPath();
            String path = StringsKt.trim(encodedPath == null ? "" : encodedPath).toString();
            // A stored URL with a real path is returned as it is; an empty or root path gives the
            // base plus "/jogos" and the stored query.
            return StringsKt.isBlank(path) || "/".equals(path) ? buildUrlWithQuery(context, "/jogos") : storedUrl;
        } catch (Throwable e) {
            return buildUrlWithQuery(context, "/jogos");
        }
    }

    public final String getTodayGamesUrl(Context context) {
        return buildUrlWithQuery(context, "/jogos-hoje");
    }

    public final Request buildRequest(Context context, String url) {
        // Every request is a GET asking for JSON, with Cache-Control max-age=120.
        Request.Builder builder = new Request.Builder().url(url).get().header("Accept", "application/json").header("Cache-Control", "max-age=120");
        String token = resolveToken(context, url);
        if (!StringsKt.isBlank(token)) {
            builder.header("Authorization", "Bearer " + token);
            builder.header("X-API-Token", token);
        }
        return builder.build();
    }

    /**
     * Orders paths longest first so the most specific suffix matches first.
     */
    static final class PathLengthComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            // Arguments are swapped to sort by descending length, e.g. "/basquete" (9 chars) comes
            // before "/jogos" (6).
            return ComparisonsKt.compareValues(((String) second).length(), ((String) first).length());
        }
    }
}

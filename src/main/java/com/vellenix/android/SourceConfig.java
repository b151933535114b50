package com.vellenix.android;

import K1.ac_2;

import android.content.Context;
import android.net.Uri;

import java.util.Comparator;
import java.util.Iterator;

import l1.m_2;

/**
 * Builds backend URLs and HTTP requests from the stored source URL,
 * falling back to the default source.
 */
public final class SourceConfig {
    public static final SourceConfig INSTANCE = new SourceConfig();

    private SourceConfig() {
    }

    private final String resolveBaseUrl(Context context) {
        String storedUrl = getStoredUrl(context);
        if (G1.n_2.u(storedUrl)) {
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
            if (G1.n_2.u(scheme) || G1.n_2.u(encodedAuthority)) {
                return "";
            }
            String encodedPath = uri.getEncodedPath();
            String path = G1.n_2.I0(encodedPath == null ? "" : encodedPath, '/');
            // Strip a known section suffix, otherwise keep only the first path segment
            Iterator iterator = m_2.b0(m_2.n(new String[]{"/jogos", "/ao-vivo", "/jogos-hoje", "/jogos-amanha",
                    "/campeonatos", "/classification/brasileirao", "/classification/premier-league", "/basquete"}),
                    new PathLengthComparator()).iterator();
            String matchedSuffix = null;
            while (iterator.hasNext()) {
                String suffix = (String) iterator.next();
                if (G1.n_2.q(path, suffix, true)) {
                    matchedSuffix = suffix;
                    break;
                }
            }
            if (matchedSuffix != null) {
                path = G1.n_2.I0(G1.n_2.N0(path, matchedSuffix.length()), '/');
            } else if (!G1.n_2.u(path) && !"/".equals(path)) {
                int slash = G1.n_2.P(path, '/', 0, false, 6, null);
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
     * Uses DefaultSource.getBaseUrl() when the stored value gives nothing.
     */
    private final String getStoredUrl(Context context) {
        String storedUrl = G1.n_2.G0(SourcePrefs.getSourceUrl(context, false, false)).toString();
        return G1.n_2.u(storedUrl) ? DefaultSource.getBaseUrl() : storedUrl;
    }

    /**
     * Built from the default source only, never from the stored URL.
     */
    private final String buildPath(String path) {
        String base = G1.n_2.I0(DefaultSource.getBaseUrl(), '/');
        return G1.n_2.u(base) ? "" : base + "/" + G1.n_2.K0(path, '/');
    }

    private final String buildUrlWithQuery(Context context, String path) {
        String base = resolveBaseUrl(context);
        if (G1.n_2.u(base)) {
            return "";
        }
        String query = getQueryString(context);
        String url = G1.n_2.I0(base, '/') + "/" + G1.n_2.K0(path, '/');
        return !G1.n_2.u(query) ? url + "?" + query : url;
    }

    /**
     * Reads the raw stored preference, not the default fallback, so a default-source link carries
     * no query from here.
     */
    private final String getQueryString(Context context) {
        try {
            String encodedQuery = Uri.parse(SourcePrefs.getSourceUrl(context, false, false)).getEncodedQuery();
            return G1.n_2.G0(encodedQuery == null ? "" : encodedQuery).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Token order: the request URL's own token parameter, then the stored URL's token, then
     * DefaultSource.getToken().
     */
    private final String resolveToken(Context context, String url) {
        String token;
        try {
            String queryParameter = Uri.parse(url).getQueryParameter("token");
            token = G1.n_2.G0(queryParameter == null ? "" : queryParameter).toString();
        } catch (Throwable e) {
            token = "";
        }
        if (!G1.n_2.u(token)) {
            return token;
        }
        String storedUrl = SourcePrefs.getSourceUrl(context, false, false);
        String storedToken;
        try {
            String queryParameter = Uri.parse(storedUrl).getQueryParameter("token");
            storedToken = G1.n_2.G0(queryParameter == null ? "" : queryParameter).toString();
        } catch (Throwable e) {
            storedToken = "";
        }
        if (!G1.n_2.u(storedToken)) {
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
            if (!G1.n_2.u(storedHost) && G1.n_2.s(storedHost, requestHost, true)) {
                return storedToken;
            }
        }
        return DefaultSource.getToken();
    }

    public final String resolveUrl(Context context, String url) {
        String trimmed = G1.n_2.G0(url).toString();
        if (G1.n_2.u(trimmed)) {
            return "";
        }
        // Absolute http(s) URLs pass unchanged. Relative ones are joined to the base. Without a
        // base they are returned trimmed as given.
        if (!G1.n_2.ae(trimmed, "https://", true) && !G1.n_2.ae(trimmed, "http://", true)) {
            String base = resolveBaseUrl(context);
            if (!G1.n_2.u(base)) {
                trimmed = G1.n_2.I0(base, '/') + "/" + G1.n_2.K0(trimmed, '/');
            }
        }
        return trimmed;
    }

    public final String getGamesUrl() {
        return buildPath("/jogos");
    }

    /**
     * A stored URL with a real path is returned as is, including its query. A bare host gets
     * /jogos plus the stored query.
     */
    public final String getGamesLink(Context context) {
        String storedUrl = getStoredUrl(context);
        try {
            String encodedPath = Uri.parse(storedUrl).getEncodedPath();
            String path = G1.n_2.G0(encodedPath == null ? "" : encodedPath).toString();
            return G1.n_2.u(path) || "/".equals(path) ? buildUrlWithQuery(context, "/jogos") : storedUrl;
        } catch (Throwable e) {
            return buildUrlWithQuery(context, "/jogos");
        }
    }

    public final String getTodayGamesUrl(Context context) {
        return buildUrlWithQuery(context, "/jogos-hoje");
    }

    public final ac_2 buildRequest(Context context, String url) {
        ac_2.a_2 builder = new ac_2.a_2().k(url).d().e("Accept", "application/json").e("Cache-Control", "max-age=120");
        String token = resolveToken(context, url);
        if (!G1.n_2.u(token)) {
            // The same token goes into two headers, as a Bearer credential and as X-API-Token.
            builder.e("Authorization", "Bearer " + token);
            builder.e("X-API-Token", token);
        }
        return builder.b();
    }

    /**
     * Orders paths longest first so the most specific suffix matches first.
     */
    static final class PathLengthComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            return n1.a_2.a(((String) second).length(), ((String) first).length());
        }
    }
}

package com.vellenix.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import K1.v_2;

import k1.l_2;

import l1.aj_2;
import l1.m_2;

import z1.k_2;

/**
 * Normalises user-typed Xtream server addresses and builds player_api.php, get.php and stream URLs
 * from them.
 */
public final class XtreamUrls {
    public static final XtreamUrls INSTANCE = new XtreamUrls();
    /**
     * A path segment equal to one of these, compared in lower case, marks where the server base
     * path ends.
     */
    private static final Set<String> PHP_ENDPOINTS = aj_2.e(new String[]{"player_api.php", "get.php", "xmltv.php", "panel_api.php", "enigma2.php"});
    /**
     * Stream categories; the two path segments after one are read as username and password.
     */
    private static final Set<String> CATEGORIES = aj_2.e(new String[]{"live", "movie", "series"});

    public static final class Connection {
        private final String baseUrl;
        private final boolean explicitScheme;
        private final String password;
        private final String username;

        public Connection(String baseUrl, String username, String password, boolean explicitScheme) {
            this.baseUrl = baseUrl;
            this.username = username;
            this.password = password;
            this.explicitScheme = explicitScheme;
        }

        public final String getBaseUrl() {
            return this.baseUrl;
        }

        public final String getPassword() {
            return this.password;
        }

        public final String getUsername() {
            return this.username;
        }

        public final boolean isComplete() {
            return (G1.n_2.u(this.baseUrl) || G1.n_2.u(this.username) || G1.n_2.u(this.password)) ? false : true;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Connection)) {
                return false;
            }
            Connection connection = (Connection) other;
            // Equality and hashCode both use all four fields, so the same server with other
            // credentials is a different Connection.
            return k_2.a(this.baseUrl, connection.baseUrl) && k_2.a(this.username, connection.username) && k_2.a(this.password, connection.password) && this.explicitScheme == connection.explicitScheme;
        }

        public int hashCode() {
            return (((((this.baseUrl.hashCode() * 31) + this.username.hashCode()) * 31) + this.password.hashCode()) * 31) + Boolean.hashCode(this.explicitScheme);
        }

        public String toString() {
            return "Connection(baseUrl=" + this.baseUrl + ", username=" + this.username + ", password=" + this.password + ", explicitScheme=" + this.explicitScheme + ")";
        }
    }

    private XtreamUrls() {
    }

    /**
     * Throws IllegalArgumentException when the normalised address cannot be parsed. Every URL
     * builder below therefore fails the same way for an invalid server.
     */
    private final v_2.a_2 buildConnectionBuilder(String base) {
        String normalized = normalizeBaseUrl(base);
        v_2 url = v_2.k.f(normalized);
        if (url != null) {
            return url.j().q(null).g(null);
        }
        throw new IllegalArgumentException("DNS Xtream inválida: " + base);
    }

    /**
     * Returns the normalised address first and, for http or https, the same address with the other
     * scheme. LinkedHashSet keeps that order and drops a duplicate.
     */
    public static final List resolveCandidateUrls(String base) {
        // Mask 6 sets bits 2 and 4, so username and password are passed as null.
        String baseUrl = parseConnectionOrDefaults$default(base, null, null, 6, null).getBaseUrl();
        if (G1.n_2.u(baseUrl)) {
            return m_2.k();
        }
        LinkedHashSet candidates = new LinkedHashSet();
        candidates.add(baseUrl);
        v_2 url = v_2.k.f(baseUrl);
        // Also offer the same address with the other scheme.
        if (url != null && (k_2.a(url.t(), "http") || k_2.a(url.t(), "https"))) {
            String otherScheme = k_2.a(url.t(), "http") ? "https" : "http";
            Object result;
            try {
                result = l_2.a(G1.n_2.I0(url.j().t(otherScheme).c().toString(), '/'));
            } catch (Throwable th) {
                result = l_2.a(k1.m_2.a(th));
            }
            String alternate = (String) (l_2.c(result) ? null : result);
            if (alternate != null && !G1.n_2.u(alternate)) {
                candidates.add(alternate);
            }
        }
        return m_2.f0(candidates);
    }

    /**
     * A null input is treated as an empty string before the character rewrites below.
     */
    private final String sanitizeInput(String raw) {
        return G1.n_2.G0(G1.n_2.aa(G1.n_2.z(G1.n_2.H0(G1.n_2.G0(raw == null ? "" : raw).toString(), '\"', '\'', '`'), "&amp;", "&", true), '\\', '/', false, 4, null)).toString();
    }

    /**
     * Names are tried in the order given. With "username", "user", "login", the first one whose
     * trimmed value is non-empty wins; otherwise "" is returned.
     */
    private final String firstNonBlankParam(v_2 url, String... names) {
        for (String name : names) {
            String value = url.q(name);
            if (value == null) {
                value = "";
            }
            String trimmed = G1.n_2.G0(value).toString();
            if (!G1.n_2.u(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    private final boolean hasHttpScheme(String raw) {
        return G1.n_2.ae(raw, "http://", true) || G1.n_2.ae(raw, "https://", true);
    }

    /**
     * Compares normalised addresses in lower case. An empty normalised address never matches, not
     * even another empty one.
     */
    public static final boolean isSameHost(String first, String second) {
        String lowerCase = G1.n_2.I0(normalizeBaseUrl(first), '/').toLowerCase(Locale.US);
        String lowerCase2 = G1.n_2.I0(normalizeBaseUrl(second), '/').toLowerCase(Locale.US);
        return !G1.n_2.u(lowerCase) && k_2.a(lowerCase, lowerCase2);
    }

    public static final String normalizeBaseUrl(String raw) {
        return parseConnectionOrDefaults$default(raw, null, null, 6, null).getBaseUrl();
    }

    /**
     * Credentials passed as arguments take precedence over any found in the address. Extra
     * parameters with an empty key or a null or empty value are left out.
     */
    public static final String buildPlayerApiUrl(String base, String username, String password, String action, Map<String, String> extraParams) {
        Connection connection = parseConnection(base, username, password);
        v_2.a_2 builder = INSTANCE.buildConnectionBuilder(connection.getBaseUrl()).a("player_api.php").b("username", connection.getUsername()).b("password", connection.getPassword());
        if (action != null && !G1.n_2.u(action)) {
            builder.b("action", G1.n_2.G0(action).toString());
        }
        for (Map.Entry<String, String> entry : extraParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!G1.n_2.u(key) && value != null && !G1.n_2.u(value)) {
                builder.b(G1.n_2.G0(key).toString(), G1.n_2.G0(value).toString());
            }
        }
        return builder.c().toString();
    }

    /**
     * The type falls back to m3u_plus when it is empty after trimming, and output is omitted when
     * null or empty.
     */
    public static final String buildGetPhpUrl(String base, String username, String password, String type, String output) {
        Connection connection = parseConnection(base, username, password);
        v_2.a_2 builder = INSTANCE.buildConnectionBuilder(connection.getBaseUrl()).a("get.php").b("username", connection.getUsername()).b("password", connection.getPassword());
        String type2 = G1.n_2.G0(type).toString();
        if (G1.n_2.u(type2)) {
            type2 = "m3u_plus";
        }
        v_2.a_2 typedBuilder = builder.b("type", type2);
        if (output != null && !G1.n_2.u(output)) {
            typedBuilder.b("output", G1.n_2.G0(output).toString());
        }
        return typedBuilder.c().toString();
    }

    private final String ensureScheme(String raw) {
        if (G1.n_2.u(raw)) {
            return "";
        }
        if (G1.n_2.ag(raw, "//", false, 2, null)) {
            return "http:" + raw;
        }
        if (hasHttpScheme(raw)) {
            return raw;
        }
        return "http://" + raw;
    }

    /**
     * Credential precedence for each field: the argument, then the query parameter, then the
     * parsed URL's own value, then the segment after a stream category.
     */
    public static final Connection parseConnection(String rawBase, String rawUsername, String rawPassword) {
        String segmentUsername;
        String segmentPassword;
        String username;
        XtreamUrls xtreamUrls = INSTANCE;
        String sanitized = xtreamUrls.sanitizeInput(rawBase);
        boolean explicitScheme = xtreamUrls.hasHttpScheme(sanitized);
        String withScheme = xtreamUrls.ensureScheme(sanitized);
        v_2 url = v_2.k.f(withScheme);
        // An address that still fails to parse is kept as sanitised, with only the credentials
        // given as arguments.
        if (url == null) {
            return new Connection(G1.n_2.I0(sanitized, '/'), G1.n_2.G0(rawUsername == null ? "" : rawUsername).toString(), G1.n_2.G0(rawPassword == null ? "" : rawPassword).toString(), explicitScheme);
        }
        Iterable pathSegments = url.n();
        ArrayList<String> segments = new ArrayList<>();
        for (Object segment : pathSegments) {
            if (!G1.n_2.u((String) segment)) {
                segments.add((String) segment);
            }
        }
        ArrayList<String> lowerSegments = new ArrayList<>(m_2.v(segments, 10));
        for (String segment : segments) {
            lowerSegments.add(segment.toLowerCase(Locale.US));
        }
        Iterator<String> endpointIterator = lowerSegments.iterator();
        // Each index stays -1 when no segment matches.
        int endpointIndex = 0;
        while (true) {
            if (!endpointIterator.hasNext()) {
                endpointIndex = -1;
                break;
            }
            if (PHP_ENDPOINTS.contains(endpointIterator.next())) {
                break;
            }
            endpointIndex++;
        }
        Iterator<String> categoryIterator = lowerSegments.iterator();
        int categoryIndex = 0;
        while (true) {
            if (!categoryIterator.hasNext()) {
                categoryIndex = -1;
                break;
            }
            if (CATEGORIES.contains(categoryIterator.next())) {
                break;
            }
            categoryIndex++;
        }
        // The base path ends before the first PHP endpoint or stream category segment.
        ArrayList<Integer> markers = new ArrayList<>();
        for (Object marker : m_2.n(new Integer[]{endpointIndex, categoryIndex})) {
            if (((Number) marker).intValue() >= 0) {
                markers.add((Integer) marker);
            }
        }
        // "/panel/player_api.php" keeps ["panel"] as the base path. "/live/u/p/1.ts" keeps
        // nothing, leaving only scheme, host and port.
        Integer firstMarker = (Integer) m_2.T(markers);
        List baseSegments = m_2.c0(segments, firstMarker != null ? firstMarker.intValue() : segments.size());
        XtreamUrls urls = INSTANCE;
        String queryUsername = urls.firstNonBlankParam(url, "username", "user", "login");
        String queryPassword = urls.firstNonBlankParam(url, "password", "pass", "senha");
        // Stream URLs carry the credentials right after the category: /live/user/pass/...
        if (categoryIndex < 0 || segments.size() <= categoryIndex + 1) {
            segmentUsername = "";
        } else {
            segmentUsername = segments.get(categoryIndex + 1);
        }
        if (categoryIndex < 0 || segments.size() <= categoryIndex + 2) {
            segmentPassword = "";
        } else {
            segmentPassword = segments.get(categoryIndex + 2);
        }
        String givenUsername = G1.n_2.G0(rawUsername == null ? "" : rawUsername).toString();
        if (G1.n_2.u(givenUsername)) {
            if (G1.n_2.u(queryUsername)) {
                queryUsername = url.x();
                if (G1.n_2.u(queryUsername)) {
                    queryUsername = segmentUsername;
                }
            }
            username = queryUsername;
        } else {
            username = givenUsername;
        }
        String password = G1.n_2.G0(rawPassword == null ? "" : rawPassword).toString();
        if (G1.n_2.u(password)) {
            if (G1.n_2.u(queryPassword)) {
                queryPassword = url.m();
                if (G1.n_2.u(queryPassword)) {
                    queryPassword = segmentPassword;
                }
            }
            password = queryPassword;
        }
        // Rebuilt from the parsed address plus the kept base segments only. Endpoint, category and
        // stream segments therefore never reach baseUrl.
        v_2.a_2 builder = url.j().ab("").m("").q(null).g(null).e("/");
        Iterator segmentIterator = baseSegments.iterator();
        while (segmentIterator.hasNext()) {
            builder.a((String) segmentIterator.next());
        }
        return new Connection(G1.n_2.I0(builder.c().toString(), '/'), username, password, explicitScheme);
    }

    /**
     * Bit 2 nulls username and bit 4 nulls password before parsing; marker is ignored.
     */
    public static Connection parseConnectionOrDefaults$default(String base, String username, String password, int mask, Object marker) {
        if ((mask & 2) != 0) {
            username = null;
        }
        if ((mask & 4) != 0) {
            password = null;
        }
        return parseConnection(base, username, password);
    }

    /**
     * Produces base/category/username/password/streamId[.ext]. An unknown type falls back to
     * "live".
     */
    public static final String buildStreamUrl(String base, String username, String password, String type, String streamId, String extension) {
        Connection connection = parseConnection(base, username, password);
        String lowerCase = G1.n_2.G0(type).toString().toLowerCase(Locale.US);
        if (!CATEGORIES.contains(lowerCase)) {
            lowerCase = null;
        }
        String category = lowerCase == null ? "live" : lowerCase;
        String path = G1.n_2.A0(G1.n_2.A0(G1.n_2.G0(streamId).toString(), '?', null, 2, null), '#', null, 2, null);
        String trimmedExtension = G1.n_2.K0(G1.n_2.G0(extension == null ? "" : extension).toString(), '.');
        // Every non-alphanumeric character is removed. ".m3u8" becomes "m3u8", so the URL ends in
        // "123.m3u8", and an extension left empty adds no suffix.
        String cleanExtension = new G1.j_2("[^A-Za-z0-9]").g(trimmedExtension, "");
        if (!G1.n_2.u(cleanExtension)) {
            path = path + "." + cleanExtension;
        }
        return INSTANCE.buildConnectionBuilder(connection.getBaseUrl()).a(category).a(connection.getUsername()).a(connection.getPassword()).a(path).c().toString();
    }
}

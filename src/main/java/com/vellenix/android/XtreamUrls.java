package com.vellenix.android;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

import kotlin.Result;
import kotlin.ResultKt;


import kotlin.jvm.internal.Intrinsics;

public final class XtreamUrls {
    public static final XtreamUrls INSTANCE = new XtreamUrls();
    /**
     * These are lowercase path segments that mark the end of the server's base path at a known PHP
     * entry point.
     */
    private static final Set<String> PHP_ENDPOINTS = SetsKt.setOf(new String[]{"player_api.php", "get.php", "xmltv.php", "panel_api.php", "enigma2.php"});
    /**
     * Stream categories. In parseConnection they end the base path and precede /user/pass
     * credentials; buildStreamUrl uses live for any type not listed here.
     */
    private static final Set<String> CATEGORIES = SetsKt.setOf(new String[]{"live", "movie", "series"});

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

        /**
         * True only when base, username and password are all non-blank.
         */
        public final boolean isComplete() {
            return (StringsKt.isBlank(this.baseUrl) || StringsKt.isBlank(this.username) || StringsKt.isBlank(this.password)) ? false : true;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Connection)) {
                return false;
            }
            Connection connection = (Connection) other;
            return Intrinsics.areEqual(this.baseUrl, connection.baseUrl) && Intrinsics.areEqual(this.username, connection.username) && Intrinsics.areEqual(this.password, connection.password) && this.explicitScheme == connection.explicitScheme;
        }

        public int hashCode() {
            // Field-by-field hash with multiplier 31, using the same fields as equals, so equal
            // connections hash alike.
            return (((((this.baseUrl.hashCode() * 31) + this.username.hashCode()) * 31) + this.password.hashCode()) * 31) + Boolean.hashCode(this.explicitScheme);
        }

        public String toString() {
            return "Connection(baseUrl=" + this.baseUrl + ", username=" + this.username + ", password=" + this.password + ", explicitScheme=" + this.explicitScheme + ")";
        }
    }

    private XtreamUrls() {
    }

    /**
     * Normalizes the base again and drops any query and fragment, so the build methods start from
     * a clean path. It throws when even the normalized base is unparsable, as when parseConnection
     * fell back to raw text.
     */
    private final HttpUrl.Builder buildConnectionBuilder(String base) {
        String normalized = normalizeBaseUrl(base);
        HttpUrl url = HttpUrl.parse(normalized);
        if (url != null) {
            return url.newBuilder().query(null).fragment(null);
        }
        throw new IllegalArgumentException("DNS Xtream inválida: " + base);
    }

    public static final List resolveCandidateUrls(String base) {
        String baseUrl = parseConnectionOrDefaults$default(base, null, null, 6, null).getBaseUrl();
        if (StringsKt.isBlank(baseUrl)) {
            return CollectionsKt.emptyList();
        }
        LinkedHashSet candidates = new LinkedHashSet();
        candidates.add(baseUrl);
        HttpUrl url = HttpUrl.parse(baseUrl);
        // Also offer the same address with the other scheme.
        if (url != null && (Intrinsics.areEqual(url.scheme(), "http") || Intrinsics.areEqual(url.scheme(), "https"))) {
            String otherScheme = Intrinsics.areEqual(url.scheme(), "http") ? "https" : "http";
            Object result;
            try {
                // If rebuilding with the other scheme fails, only the original candidate is kept.
                result = StringsKt.trimEnd(url.newBuilder().scheme(otherScheme).build().toString(), '/');
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            String alternate = (String) (result instanceof Result.Failure ? null : result);
            if (alternate != null && !StringsKt.isBlank(alternate)) {
                candidates.add(alternate);
            }
        }
        return CollectionsKt.toList(candidates);
    }

    /**
     * Trims whitespace and then surrounding quote and backtick characters. It turns &amp; into &
     * ignoring case, changes backslashes to forward slashes, and trims again; null becomes empty.
     */
    private final String sanitizeInput(String raw) {
        return StringsKt.trim(StringsKt.replace(StringsKt.replace(StringsKt.trim(StringsKt.trim(raw == null ? "" : raw).toString(), '\"', '\'', '`'), "&amp;", "&", true), '\\', '/', false)).toString();
    }

    /**
     * Tries the aliases in order and returns the first trimmed non-blank value. A parameter that
     * is present but blank falls through to the next alias; empty is returned when none match.
     */
    private final String firstNonBlankParam(HttpUrl url, String... names) {
        for (String name : names) {
            String value = url.queryParameter(name);
            if (value == null) {
                value = "";
            }
            String trimmed = StringsKt.trim(value).toString();
            if (!StringsKt.isBlank(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    private final boolean hasHttpScheme(String raw) {
        return StringsKt.startsWith(raw, "http://", true) || StringsKt.startsWith(raw, "https://", true);
    }

    public static final boolean isSameHost(String first, String second) {
        String firstHost = StringsKt.trimEnd(normalizeBaseUrl(first), '/').toLowerCase(Locale.US);
        String secondHost = StringsKt.trimEnd(normalizeBaseUrl(second), '/').toLowerCase(Locale.US);
        return !StringsKt.isBlank(firstHost) && Intrinsics.areEqual(firstHost, secondHost);
    }

    public static final String normalizeBaseUrl(String raw) {
        return parseConnectionOrDefaults$default(raw, null, null, 6, null).getBaseUrl();
    }

    /**
     * Builds base/player_api.php with username and password, then an optional trimmed action and
     * the extra parameters. Blank keys and null or blank values are skipped. extraParams itself
     * must not be null.
     */
    public static final String buildPlayerApiUrl(String base, String username, String password, String action, Map<String, String> extraParams) {
        Connection connection = parseConnection(base, username, password);
        HttpUrl.Builder builder = INSTANCE.buildConnectionBuilder(connection.getBaseUrl()).addPathSegment("player_api.php").addQueryParameter("username", connection.getUsername()).addQueryParameter("password", connection.getPassword());
        if (action != null && !StringsKt.isBlank(action)) {
            builder.addQueryParameter("action", StringsKt.trim(action).toString());
        }
        for (Map.Entry<String, String> entry : extraParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!StringsKt.isBlank(key) && value != null && !StringsKt.isBlank(value)) {
                builder.addQueryParameter(StringsKt.trim(key).toString(), StringsKt.trim(value).toString());
            }
        }
        return builder.build().toString();
    }

    /**
     * Builds base/get.php with credentials and a type, defaulting a blank type to m3u_plus. output
     * is added only when non-blank, e.g. "ts" adds output=ts.
     */
    public static final String buildGetPhpUrl(String base, String username, String password, String type, String output) {
        Connection connection = parseConnection(base, username, password);
        HttpUrl.Builder builder = INSTANCE.buildConnectionBuilder(connection.getBaseUrl()).addPathSegment("get.php").addQueryParameter("username", connection.getUsername()).addQueryParameter("password", connection.getPassword());
        String playlistType = StringsKt.trim(type).toString();
        if (StringsKt.isBlank(playlistType)) {
            playlistType = "m3u_plus";
        }
        HttpUrl.Builder typedBuilder = builder.addQueryParameter("type", playlistType);
        if (output != null && !StringsKt.isBlank(output)) {
            typedBuilder.addQueryParameter("output", StringsKt.trim(output).toString());
        }
        return typedBuilder.build().toString();
    }

    private final String ensureScheme(String raw) {
        if (StringsKt.isBlank(raw)) {
            return "";
        }
        if (StringsKt.startsWith(raw, "//", false)) {
            return "http:" + raw;
        }
        if (hasHttpScheme(raw)) {
            return raw;
        }
        return "http://" + raw;
    }

    public static final Connection parseConnection(String rawBase, String rawUsername, String rawPassword) {
        String segmentUsername;
        String segmentPassword;
        String username;
        XtreamUrls xtreamUrls = INSTANCE;
        String sanitized = xtreamUrls.sanitizeInput(rawBase);
        // Checked before ensureScheme adds a default, so it records whether the input itself named
        // a scheme.
        boolean explicitScheme = xtreamUrls.hasHttpScheme(sanitized);
        String withScheme = xtreamUrls.ensureScheme(sanitized);
        HttpUrl url = HttpUrl.parse(withScheme);
        // Unparsable input keeps the cleaned text, minus trailing slashes, as the base along with
        // only the explicit credentials; nothing is extracted.
        if (url == null) {
            return new Connection(StringsKt.trimEnd(sanitized, '/'), StringsKt.trim(rawUsername == null ? "" : rawUsername).toString(), StringsKt.trim(rawPassword == null ? "" : rawPassword).toString(), explicitScheme);
        }
        Iterable pathSegments = url.pathSegments();
        ArrayList<String> segments = new ArrayList<>();
        for (Object segment : pathSegments) {
            // Blank segments, such as the empty one after a trailing slash, are dropped so that
            // indexes count only real segments.
            if (!StringsKt.isBlank((String) segment)) {
                segments.add((String) segment);
            }
        }
        ArrayList<String> lowerSegments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
        for (String segment : segments) {
            lowerSegments.add(segment.toLowerCase(Locale.US));
        }
        // Index of the first PHP endpoint segment, or -1 when there is none.
        Iterator<String> endpointIterator = lowerSegments.iterator();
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
        // Index of the first category segment, or -1 when there is none.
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
        for (Object marker : CollectionsKt.listOf(new Integer[]{endpointIndex, categoryIndex})) {
            if (((Number) marker).intValue() >= 0) {
                markers.add((Integer) marker);
            }
        }
        Integer firstMarker = (Integer) CollectionsKt.minOrNull(markers);
        List baseSegments = CollectionsKt.take(segments, firstMarker != null ? firstMarker.intValue() : segments.size());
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
        // Each credential is taken from the explicit argument first, then the query aliases, then
        // URL userinfo, then the path segment. A later source is used only when every earlier one
        // is blank.
        String givenUsername = StringsKt.trim(rawUsername == null ? "" : rawUsername).toString();
        if (StringsKt.isBlank(givenUsername)) {
            if (StringsKt.isBlank(queryUsername)) {
                queryUsername = url.username();
                if (StringsKt.isBlank(queryUsername)) {
                    queryUsername = segmentUsername;
                }
            }
            username = queryUsername;
        } else {
            username = givenUsername;
        }
        String password = StringsKt.trim(rawPassword == null ? "" : rawPassword).toString();
        if (StringsKt.isBlank(password)) {
            if (StringsKt.isBlank(queryPassword)) {
                queryPassword = url.password();
                if (StringsKt.isBlank(queryPassword)) {
                    queryPassword = segmentPassword;
                }
            }
            password = queryPassword;
        }
        // Userinfo, query and fragment are cleared and the path is reset to just the base
        // segments, so none of those carry into baseUrl.
        HttpUrl.Builder builder = url.newBuilder().username("").password("").query(null).fragment(null).encodedPath("/");
        Iterator segmentIterator = baseSegments.iterator();
        while (segmentIterator.hasNext()) {
            builder.addPathSegment((String) segmentIterator.next());
        }
        return new Connection(StringsKt.trimEnd(builder.build().toString(), '/'), username, password, explicitScheme);
    }

    /**
     * Bit 2 of mask clears username and bit 4 clears password. The callers here pass 6, so both
     * are ignored and only the base is parsed.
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
     * Builds base/category/user/pass/id.ext. For example, type "Movie", id "42" and extension
     * ".mp4" give base/movie/user/pass/42.mp4.
     */
    public static final String buildStreamUrl(String base, String username, String password, String type, String streamId, String extension) {
        Connection connection = parseConnection(base, username, password);
        String lowerCase = StringsKt.trim(type).toString().toLowerCase(Locale.US);
        if (!CATEGORIES.contains(lowerCase)) {
            lowerCase = null;
        }
        String category = lowerCase == null ? "live" : lowerCase;
        // The cut at ? happens first and the cut at # second, so "7?x#y" and "7#y" both become 7.
        String path = StringsKt.substringBefore(StringsKt.substringBefore(StringsKt.trim(streamId).toString(), '?', StringsKt.trim(streamId).toString()), '#', StringsKt.substringBefore(StringsKt.trim(streamId).toString(), '?', StringsKt.trim(streamId).toString()));
        String trimmedExtension = StringsKt.trimStart(StringsKt.trim(extension == null ? "" : extension).toString(), '.');
        // Only letters and digits survive, so "ts?token=1" becomes tstoken1; a blank result adds
        // no extension.
        String cleanExtension = new kotlin.text.Regex("[^A-Za-z0-9]").replace(trimmedExtension, "");
        if (!StringsKt.isBlank(cleanExtension)) {
            path = path + "." + cleanExtension;
        }
        // addPathSegment percent-encodes each part, so a slash inside a username or id is escaped
        // rather than adding a path level.
        return INSTANCE.buildConnectionBuilder(connection.getBaseUrl()).addPathSegment(category).addPathSegment(connection.getUsername()).addPathSegment(connection.getPassword()).addPathSegment(path).build().toString();
    }
}

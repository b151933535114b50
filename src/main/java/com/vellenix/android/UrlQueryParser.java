/*
 * Singleton that builds request URLs by passing its arguments unchanged to XtreamUrls, and splits
 * an '&'-separated string into a leading part and a key/value map. The static $default method
 * fills in default arguments for buildUrlWithParams.
 */
package com.vellenix.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class UrlQueryParser {
    public static final UrlQueryParser INSTANCE = new UrlQueryParser();

    private UrlQueryParser() {
    }

    public static String buildUrlWithParams$default(UrlQueryParser urlQueryParser, String host, String user, String pass, String action, Map params, int mask, Object marker) {
        // Mask bit 8 sets action to null and bit 16 sets params to an empty map. The marker
        // argument is ignored.
        if ((mask & 8) != 0) {
            action = null;
        }
        if ((mask & 16) != 0) {
            params = MapsKt.emptyMap();
        }
        return urlQueryParser.buildUrlWithParams(host, user, pass, action, params);
    }

    /**
     * None of the three builders adds anything: each passes its arguments in the same order to the
     * matching XtreamUrls method.
     */
    public final String buildSignedUrl(String host, String user, String pass, String kind, String streamId, String extension) {
        return XtreamUrls.buildStreamUrl(host, user, pass, kind, streamId, extension);
    }

    public final String buildUrl(String host, String user, String pass, String type, String output) {
        return XtreamUrls.buildGetPhpUrl(host, user, pass, type, output);
    }

    public final String buildUrlWithParams(String host, String user, String pass, String action, Map params) {
        return XtreamUrls.buildPlayerApiUrl(host, user, pass, action, params);
    }

    // The first non-blank '&' part is returned as-is; the remaining "key=value" parts become the map.
    public final Pair parseQuery(String query) {
        // Empty pieces from the split are trimmed and dropped before the first part is chosen.
        // Example: "live&&id=5&x" gives ["live", "id=5", "x"], so the result is "live" with the
        // map {id=5}.
        Iterable parts = StringsKt.split(query, new char[]{'&'}, false, 0);
        ArrayList trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String part : (Iterable<String>) parts) {
            trimmedParts.add(StringsKt.trim(part).toString());
        }
        ArrayList nonBlankParts = new ArrayList();
        Iterator it = trimmedParts.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (!StringsKt.isBlank((String) next)) {
                nonBlankParts.add(next);
            }
        }
        Map linkedHashMap = new LinkedHashMap();
        for (String pair : (List<String>) CollectionsKt.drop(nonBlankParts, 1)) {
            int separator = StringsKt.indexOf(pair, '=', 0, false);
            // Parts with no '=' or with '=' first (an empty key) are skipped, so "x" above is
            // dropped. Splitting at the first '=' keeps any later '=' in the value: "t=a=b" maps t
            // to "a=b". For a duplicate key the later value wins, and the key keeps its first
            // position.
            if (separator > 0) {
                String key = pair.substring(0, separator);
                String value = pair.substring(separator + 1);
                linkedHashMap.put(StringsKt.trim(key).toString(), StringsKt.trim(value).toString());
            }
        }
        // Blank input gives an empty first part and an empty map.
        String first = (String) CollectionsKt.firstOrNull(nonBlankParts);
        return TuplesKt.to(first == null ? "" : first, linkedHashMap);
    }
}

/*
 * Screens catalogue entries for adult content by matching name and category text against a fixed
 * keyword list. Both the input and every keyword pass through `normalize`, so case, accents and
 * punctuation do not affect matching. Keywords then match as plain substrings (long single words
 * plus two stems) or as whole space-delimited terms. `filterEvents` and `filterGames` return new
 * lists, in original order, holding only the items that pass. A null item counts as adult and is
 * dropped.
 */
package com.vellenix.android;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class SportsFilter {

    /**
     * Entries are normalized at match time, so accented and plain spellings end up as the same
     * term. "pornô" becomes "porno", for example.
     */
    private static final List<String> ADULT_KEYWORDS = CollectionsKt.listOf(new String[]{"adulto", "adultos", "adult", "adults",
            "xxx", "x x x", "+18", "18+", "18 anos", "porn", "porno", "porn\u00f4", "pornografia", "sex", "sexo",
            "sexual", "sexy", "erotic", "erotico", "er\u00f3tico", "erotica", "er\u00f3tica", "hentai", "henta",
            "onlyfans", "redtube", "xvideos", "xnxx", "brazzers", "playboy", "private", "hot", "hotflix",
            "adult swim", "novinha", "novinhas", "nude", "nudes", "nua", "nuas", "pelada", "peladas"});

    public final static SportsFilter INSTANCE = new SportsFilter();

    private SportsFilter() {
    }

    public final boolean containsAdultTerm(String... values) {
        // Nulls are skipped and the rest joined with spaces, so name and category are checked as
        // one text. A name ending in "adult" plus the category "swim" therefore matches "adult
        // swim".
        String joined = CollectionsKt.joinToString(ArraysKt.filterNotNull(values), " ", "", "", -1, "...", null);
        if (StringsKt.isBlank(joined)) {
            return false;
        }
        String normalized = normalize(joined);
        if (StringsKt.isBlank(normalized)) {
            return false;
        }
        // Padding lets the first and last words pass the whole-word check, for example " sex "
        // inside " sex tape ".
        String padded = " " + normalized + " ";
        List<String> list = ADULT_KEYWORDS;
        if (list instanceof Collection && list.isEmpty()) {
            return false;
        }
        for (String str : list) {
            // Re-normalized on every call rather than cached.
            String keyword = INSTANCE.normalize(str);
            boolean matches;
            if (StringsKt.isBlank(keyword)) {
                matches = false;
            } else if (Intrinsics.areEqual(keyword, "porn")) {
                matches = StringsKt.contains(normalized, "porn", false);
            } else if (Intrinsics.areEqual(keyword, "henta")) {
                matches = StringsKt.contains(normalized, "henta", false);
            } else if (!StringsKt.contains(keyword, " ", false) && !StringsKt.contains(keyword, "+", false) && keyword.length() > 4) {
                // Long single words may appear anywhere in the text
                matches = StringsKt.contains(normalized, keyword, false);
            } else {
                // Short or compound terms must match as whole words
                matches = StringsKt.contains(padded, " " + keyword + " ", false);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list and leaves the input untouched. Order is kept.
     */
    public final List<com.vellenix.android.SeriesItem> filterEvents(List<com.vellenix.android.SeriesItem> list) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            if (!INSTANCE.isAdultEvent((SeriesItem) obj)) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }

    public final List<com.vellenix.android.MovieItem> filterGames(List<com.vellenix.android.MovieItem> list) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            if (!INSTANCE.isAdultGame((MovieItem) obj)) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }

    public final boolean isAdult(String text) {
        return containsAdultTerm(text);
    }

    public final boolean isAdultEvent(SeriesItem event) {
        // Null counts as adult, which removes nulls from filtered lists.
        if (event == null) {
            return true;
        }
        return containsAdultTerm(event.getNome(), event.getCategory());
    }

    public final boolean isAdultGame(MovieItem game) {
        if (game == null) {
            return true;
        }
        return containsAdultTerm(game.getName(), game.getCategory());
    }

    // Lowercases, strips accents, replaces other symbols with spaces and collapses whitespace.
    private final String normalize(String value) {
        // `Locale.ROOT` keeps lowercasing independent of the device language, for example the
        // Turkish dotted i.
        Locale locale = Locale.ROOT;
        String lowerCase = value.toLowerCase(locale);
        // Order: NFD splits accented letters, combining marks are deleted, anything other than
        // a-z, 0-9, '+' or space becomes a space, runs of whitespace collapse, and the result is
        // trimmed. "Eróticos!" becomes "eroticos". Text made only of other scripts becomes blank
        // and is never flagged.
        return StringsKt.trim(new Regex("\\s+").replace(new Regex("[^a-z0-9+ ]").replace(new Regex("\\p{InCombiningDiacriticalMarks}+").replace(Normalizer.normalize(lowerCase, Normalizer.Form.NFD), ""), " "), " ")).toString();
    }
}

package com.vellenix.android;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import l1.m_2;

import z1.k_2;

public final class SportsFilter {

    /**
     * Each entry is normalized before matching, so accented and plain spellings end up as the same
     * keyword; "+" survives normalization, which keeps "+18" and "18+" distinct.
     */
    private static final List<String> ADULT_KEYWORDS = m_2.n(new String[]{"adulto", "adultos", "adult", "adults",
            "xxx", "x x x", "+18", "18+", "18 anos", "porn", "porno", "porn\u00f4", "pornografia", "sex", "sexo",
            "sexual", "sexy", "erotic", "erotico", "er\u00f3tico", "erotica", "er\u00f3tica", "hentai", "henta",
            "onlyfans", "redtube", "xvideos", "xnxx", "brazzers", "playboy", "private", "hot", "hotflix",
            "adult swim", "novinha", "novinhas", "nude", "nudes", "nua", "nuas", "pelada", "peladas"});

    public final static SportsFilter INSTANCE = new SportsFilter();

    private SportsFilter() {
    }

    public final boolean containsAdultTerm(String... values) {
        String joined = m_2.O(l1.g_2.z(values), " ", null, null, 0, null, null, 62, null);
        if (G1.n_2.u(joined)) {
            return false;
        }
        String normalized = normalize(joined);
        if (G1.n_2.u(normalized)) {
            return false;
        }
        // The surrounding spaces let whole-word matches hit the first and last word too: "sexo ao
        // vivo" becomes " sexo ao vivo ".
        String padded = " " + normalized + " ";
        List<String> list = ADULT_KEYWORDS;
        if (list instanceof Collection && list.isEmpty()) {
            return false;
        }
        for (String str : list) {
            String keyword = INSTANCE.normalize(str);
            boolean matches;
            if (G1.n_2.u(keyword)) {
                matches = false;
            } else if (k_2.a(keyword, "porn")) {
                matches = G1.n_2.A(normalized, "porn", false, 2, null);
            } else if (k_2.a(keyword, "henta")) {
                matches = G1.n_2.A(normalized, "henta", false, 2, null);
            } else if (!G1.n_2.A(keyword, " ", false, 2, null) && !G1.n_2.A(keyword, "+", false, 2, null) && keyword.length() > 4) {
                // Long single words may appear anywhere in the text
                matches = G1.n_2.A(normalized, keyword, false, 2, null);
            } else {
                // Short or compound terms must match as whole words
                matches = G1.n_2.A(padded, " " + keyword + " ", false, 2, null);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list in the original order and leaves the input unchanged; null entries are
     * dropped.
     */
    public final List<com.vellenix.android.EventItem> filterEvents(List<com.vellenix.android.EventItem> list) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            if (!INSTANCE.isAdultEvent((EventItem) obj)) {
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

    public final boolean isAdultEvent(EventItem event) {
        // A null event counts as adult, so the filters exclude it.
        if (event == null) {
            return true;
        }
        return containsAdultTerm(event.getChannel(), event.getLeague());
    }

    public final boolean isAdultGame(MovieItem game) {
        if (game == null) {
            return true;
        }
        return containsAdultTerm(game.getTitle(), game.getCategory(), game.getAddedAt());
    }

    // Lowercases, strips accents, replaces other symbols with spaces and collapses whitespace.
    private final String normalize(String value) {
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        String lowerCase = value.toLowerCase(locale);
        // The order matters. NFD splits "ó" into "o" plus a combining mark, the mark is stripped,
        // other symbols become spaces, and runs of spaces collapse. For example, "Erótico-18+"
        // becomes "erotico 18+".
        return G1.n_2.G0(new G1.j_2("\\s+").g(new G1.j_2("[^a-z0-9+ ]").g(new G1.j_2("\\p{InCombiningDiacriticalMarks}+").g(Normalizer.normalize(lowerCase, Normalizer.Form.NFD), ""), " "), " ")).toString();
    }
}

/*
 * Keeps per-device content access rules fetched from a panel endpoint, in memory, as raw JSON in
 * the "content_access_rules" preferences, and as derived flags in the "iptv" preferences.
 * refreshRules drives loading: it applies a pending reset, rebuilds the in-memory rules from
 * stored JSON, and, when no loaded rules exist or the stored fetch time is at least one minute
 * old, posts the device id on a background thread to fetchAndStore. parseRules turns the JSON into
 * an immutable AccessRules. The can* checks read rules through currentRules and allow everything
 * while no loaded rules exist. The static volatile fields cachedRules, fetching and resetRequested
 * are shared between callers and the worker thread.
 */
package com.vellenix.android;

import kotlin.collections.SetsKt;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gerencia permissões de acesso por MAC.
 */
public final class ContentAccessManager {
    public static final ContentAccessManager INSTANCE = new ContentAccessManager();
    /**
     * One minute: a stored fetch younger than this, with loaded rules in memory, stops
     * refreshRules from fetching again.
     */
    private static final long CACHE_DURATION_MS = 60000;
    /**
     * A single worker thread, so fetches run one after another and never in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Latest parsed rules, or null when nothing has been parsed since start or since reset(). It
     * is volatile so that a write from the worker is seen by callers on other threads.
     */
    private static volatile AccessRules cachedRules;
    /**
     * Set just before a fetch is queued and cleared in fetchAndStore's finally block, so
     * refreshRules queues no second fetch while one is still pending.
     */
    private static volatile boolean fetching = false;
    /**
     * Set by reset() and consumed by the next refreshRules, which has the Context needed to clear
     * the stored fetch time.
     */
    private static volatile boolean resetRequested = false;

    /**
     * Immutable snapshot of one rule set: per-kind allow-all flags, per-tab flags, device flags,
     * six normalized id and category sets, and loaded, which is true only for rules parsed from a
     * response whose status is ok.
     */
    public static final class AccessRules {
        private final boolean allowAllMovies;
        private final boolean allowAllSeries;
        private final boolean allowAllLive;
        private final boolean allowTabMovies;
        private final boolean allowTabSeries;
        private final boolean allowTabKids;
        private final boolean allowTabAnime;
        private final boolean allowTabNovelas;
        private final boolean allowTabSports;  // esportes
        private final boolean allowTv;
        private final boolean allowMobile;
        private final Set<String> blockedMovieIds;
        private final Set<String> blockedSeriesIds;
        private final Set<String> blockedLiveIds;
        private final Set<String> blockedMovieCategories;
        private final Set<String> blockedSeriesCategories;
        private final Set<String> blockedLiveCategories;
        private final boolean loaded;

        /**
         * Allow-everything defaults with loaded false. parseRules returns these for a non-ok
         * status or bad JSON, and currentRules returns them when nothing is cached. The can*
         * checks treat unloaded rules as allowing everything.
         */
        public AccessRules() {
            allowAllMovies = allowAllSeries = allowAllLive = true;
            allowTabMovies = allowTabSeries = allowTabKids = allowTabAnime = allowTabNovelas = allowTabSports = true;
            allowTv = allowMobile = true;
            // All six sets share the same empty set.
            blockedMovieIds = blockedSeriesIds = blockedLiveIds = blockedMovieCategories = blockedSeriesCategories = blockedLiveCategories = SetsKt.emptySet();
            loaded = false;
        }

        /**
         * Sets are kept by reference, exactly as passed in.
         */
        public AccessRules(boolean allowAllMovies, boolean allowAllSeries, boolean allowAllLive,
                          boolean allowTabMovies, boolean allowTabSeries, boolean allowTabKids, boolean allowTabAnime, boolean allowTabNovelas, boolean allowTabSports,
                          boolean allowTv, boolean allowMobile,
                          Set<String> blockedMovieIds, Set<String> blockedSeriesIds, Set<String> blockedLiveIds,
                          Set<String> blockedMovieCategories, Set<String> blockedSeriesCategories, Set<String> blockedLiveCategories,
                          boolean loaded) {
            this.allowAllMovies = allowAllMovies;
            this.allowAllSeries = allowAllSeries;
            this.allowAllLive = allowAllLive;
            this.allowTabMovies = allowTabMovies;
            this.allowTabSeries = allowTabSeries;
            this.allowTabKids = allowTabKids;
            this.allowTabAnime = allowTabAnime;
            this.allowTabNovelas = allowTabNovelas;
            this.allowTabSports = allowTabSports;
            this.allowTv = allowTv;
            this.allowMobile = allowMobile;
            this.blockedMovieIds = blockedMovieIds;
            this.blockedSeriesIds = blockedSeriesIds;
            this.blockedLiveIds = blockedLiveIds;
            this.blockedMovieCategories = blockedMovieCategories;
            this.blockedSeriesCategories = blockedSeriesCategories;
            this.blockedLiveCategories = blockedLiveCategories;
            this.loaded = loaded;
        }

        public final boolean getAllowAllLive() {
            return allowAllLive;
        }

        public final boolean getAllowAllMovies() {
            return allowAllMovies;
        }

        public final boolean getAllowAllSeries() {
            return allowAllSeries;
        }

        public final boolean getAllowMobile() {
            return allowMobile;
        }

        public final boolean getAllowTabAnime() {
            return allowTabAnime;
        }

        public final boolean getAllowTabKids() {
            return allowTabKids;
        }

        public final boolean getAllowTabMovies() {
            return allowTabMovies;
        }

        public final boolean getAllowTabNovelas() {
            return allowTabNovelas;
        }

        public final boolean getAllowTabSeries() {
            return allowTabSeries;
        }

        public final boolean getAllowTabSports() {
            return allowTabSports;
        }

        public final boolean getAllowTv() {
            return allowTv;
        }

        public final Set<String> getBlockedLiveCategories() {
            return blockedLiveCategories;
        }

        public final Set<String> getBlockedMovieCategories() {
            return blockedMovieCategories;
        }

        public final Set<String> getBlockedSeriesCategories() {
            return blockedSeriesCategories;
        }

        public final boolean getLoaded() {
            return loaded;
        }

        /**
         * Compares every field. The sets are compared by content through Intrinsics.areEqual,
         * which also handles null.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AccessRules)) {
                return false;
            }
            AccessRules rules = (AccessRules) other;
            if (allowAllMovies != rules.allowAllMovies) {
                return false;
            }
            if (allowAllSeries != rules.allowAllSeries) {
                return false;
            }
            if (allowAllLive != rules.allowAllLive) {
                return false;
            }
            if (allowTabMovies != rules.allowTabMovies) {
                return false;
            }
            if (allowTabSeries != rules.allowTabSeries) {
                return false;
            }
            if (allowTabKids != rules.allowTabKids) {
                return false;
            }
            if (allowTabAnime != rules.allowTabAnime) {
                return false;
            }
            if (allowTabNovelas != rules.allowTabNovelas) {
                return false;
            }
            if (allowTabSports != rules.allowTabSports) {
                return false;
            }
            if (allowTv != rules.allowTv) {
                return false;
            }
            if (allowMobile != rules.allowMobile) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedMovieIds, rules.blockedMovieIds)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedSeriesIds, rules.blockedSeriesIds)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedLiveIds, rules.blockedLiveIds)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedMovieCategories, rules.blockedMovieCategories)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedSeriesCategories, rules.blockedSeriesCategories)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedLiveCategories, rules.blockedLiveCategories)) {
                return false;
            }
            return loaded == rules.loaded;
        }

        @Override
        public int hashCode() {
            // Folds the same fields in the same order as equals, multiplying by 31 each time, so
            // equal rules always hash alike.
            int result = Boolean.hashCode(allowAllMovies);
            result = result * 31 + Boolean.hashCode(allowAllSeries);
            result = result * 31 + Boolean.hashCode(allowAllLive);
            result = result * 31 + Boolean.hashCode(allowTabMovies);
            result = result * 31 + Boolean.hashCode(allowTabSeries);
            result = result * 31 + Boolean.hashCode(allowTabKids);
            result = result * 31 + Boolean.hashCode(allowTabAnime);
            result = result * 31 + Boolean.hashCode(allowTabNovelas);
            result = result * 31 + Boolean.hashCode(allowTabSports);
            result = result * 31 + Boolean.hashCode(allowTv);
            result = result * 31 + Boolean.hashCode(allowMobile);
            result = result * 31 + blockedMovieIds.hashCode();
            result = result * 31 + blockedSeriesIds.hashCode();
            result = result * 31 + blockedLiveIds.hashCode();
            result = result * 31 + blockedMovieCategories.hashCode();
            result = result * 31 + blockedSeriesCategories.hashCode();
            result = result * 31 + blockedLiveCategories.hashCode();
            return result * 31 + Boolean.hashCode(loaded);
        }

        @Override
        public String toString() {
            return "Rules(allowAllMovies=" + allowAllMovies + ", allowAllSeries=" + allowAllSeries + ", allowAllLive="
                    + allowAllLive + ", allowTabMovies=" + allowTabMovies + ", allowTabSeries=" + allowTabSeries
                    + ", allowTabKids=" + allowTabKids + ", allowTabAnime=" + allowTabAnime + ", allowTabNovelas="
                    + allowTabNovelas + ", allowTabSports=" + allowTabSports + ", allowTv=" + allowTv
                    + ", allowMobile=" + allowMobile + ", blockedMovieIds=" + blockedMovieIds + ", blockedSeriesIds="
                    + blockedSeriesIds + ", blockedLiveIds=" + blockedLiveIds + ", blockedMovieCategories="
                    + blockedMovieCategories + ", blockedSeriesCategories=" + blockedSeriesCategories
                    + ", blockedLiveCategories=" + blockedLiveCategories + ", loaded=" + loaded + ")";
        }
    }

    private ContentAccessManager() {}

    /**
     * Six-second timeouts and no retry keep a failed fetch short, so the fetching flag is cleared
     * soon and a later refresh can try again.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build();

    /**
     * Recarrega as regras salvas e, se estiverem vencidas, busca novas em segundo plano (não bloqueia UI).
     */
    public final void refreshRules(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("content_access_rules", Context.MODE_PRIVATE);

        // reset() has already dropped the in-memory rules. Zeroing fetch_at here makes the
        // freshness check below fail, so a new fetch is queued. The stored JSON is kept and is
        // parsed again just below, because cachedRules is now null.
        if (resetRequested) {
            resetRequested = false;
            cachedRules = null;
            prefs.edit().putLong("fetch_at", 0).apply();
        }

        String json = prefs.getString("json", "");
        if (json == null) json = "";
        AccessRules current = cachedRules;
        // Stored JSON is parsed only when no loaded rules are in memory. Stored JSON that parses
        // to unloaded defaults is therefore parsed again on every call.
        if (current == null || !current.loaded) {
            if (!StringsKt.isBlank(json)) cachedRules = parseRules(json);
        }

        // Returns only after the rules were rebuilt from storage, so callers still get stored
        // rules while a fetch is pending.
        if (fetching) {
            return; // Já está buscando
        }

        long lastFetch = prefs.getLong("fetch_at", 0);
        long now = System.currentTimeMillis();
        AccessRules latest = cachedRules;
        // Example: with fetch_at 1000 and now 31000 the age is 30000 ms, below 60000, so no fetch
        // happens. At now 62000 the age is 61000 ms and a fetch is queued. Unloaded or missing
        // rules always lead to a fetch, whatever their age.
        if (latest != null && latest.loaded && now - lastFetch < CACHE_DURATION_MS) {
            return; // Cache válido
        }

        String mac = "";
        // A failure or a blank id means no fetch is queued, fetching stays false, and the rules
        // stay as stored or default.
        try { mac = DeviceMacId.getDeviceId(app); } catch (Exception ignored) {}
        if (StringsKt.isBlank(mac)) return;

        // Set before execute so that a call arriving while the task is being queued already sees
        // it.
        fetching = true;
        final String finalMac = mac;
        executor.execute(() -> fetchAndStore(finalMac, ctx, prefs, app));
    }

    /**
     * Runs on the executor. It posts the mac and device type, and only a 2xx response with a
     * non-blank body changes state. Network errors, other status codes and empty bodies leave
     * fetch_at alone, so the next refreshRules tries again at once. A 2xx body whose status is not
     * ok is still stored with a new fetch_at, but it parses to unloaded rules, so the freshness
     * check fails and each later refresh fetches again.
     */
    private static void fetchAndStore(String mac, Context ctx, SharedPreferences prefs, Context app) {
        try {
            // Envia o MAC e o tipo de dispositivo para obter as regras deste aparelho
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("mac", mac);
            formBuilder.add("device_type", TvDeviceDetector.getDeviceTypeName(ctx));

            Request request = new Request.Builder()
                .url(PanelApi.PanelRoutes.accessRules())
                .post(formBuilder.build())
                .header("Cache-Control", "no-cache")
                .build();

            // try-with-resources closes the response, and with it the body, on every path.
            try (Response response = client.newCall(request).execute()) {
                String json = response.body() != null ? response.body().string() : "";
                if (json == null) json = "";

                if (response.isSuccessful() && !StringsKt.isBlank(json)) {
                    AccessRules rules = parseRules(json);
                    // Salva e atualiza cache
                    prefs.edit().putString("json", json).putLong("fetch_at", System.currentTimeMillis()).apply();
                    cachedRules = rules;
                    // Persiste categorias bloqueadas e flags de abas
                    storeRules(app, rules);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on success, failure and exception alike, so the flag is never left set.
            fetching = false;
        }
    }

    /**
     * Any status other than "ok", ignoring case, and any JSON error, give the unloaded defaults.
     * Missing flags default to true.
     */
    private static AccessRules parseRules(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String status = root.optString("status");
            if (!StringsKt.equals(status, "ok", true)) {
                return new AccessRules();
            }
            boolean allAllowedMovies = root.optBoolean("allow_all_movies", true);
            boolean allAllowedSeries = root.optBoolean("allow_all_series", true);
            boolean allAllowedLive   = root.optBoolean("allow_all_live", true);

            // allow_tab_movies and allow_tab_series fall back to the matching allow_all value. The
            // sports tab reads "allow_tab_esportes", then "allow_tab_sports", then true. Example:
            // {"status":"OK","allow_all_movies":false} gives allowAllMovies false and
            // allowTabMovies false, every other flag true, empty sets and loaded true.
            return new AccessRules(
                allAllowedMovies,
                allAllowedSeries,
                allAllowedLive,
                root.optBoolean("allow_tab_movies", allAllowedMovies),
                root.optBoolean("allow_tab_series", allAllowedSeries),
                root.optBoolean("allow_tab_kids", true),
                root.optBoolean("allow_tab_anime", true),
                root.optBoolean("allow_tab_novelas", true),
                root.optBoolean("allow_tab_esportes", root.optBoolean("allow_tab_sports", true)),
                root.optBoolean("allow_tv", true),
                root.optBoolean("allow_mobile", true),
                toIdSet(root.optJSONArray("blocked_movie_ids")),
                toIdSet(root.optJSONArray("blocked_series_ids")),
                toIdSet(root.optJSONArray("blocked_live_ids")),
                toIdSet(root.optJSONArray("blocked_movie_categories")),
                toIdSet(root.optJSONArray("blocked_series_categories")),
                toIdSet(root.optJSONArray("blocked_live_categories")),
                true
            );
        } catch (Exception e) {
            return new AccessRules();
        }
    }

    /** Persiste as listas de categorias bloqueadas e as flags de abas. */
    private static void storeRules(Context app, AccessRules rules) {
        // Copies the rules into the "iptv" preferences. The combined flags use the same conditions
        // as the loaded branch of canWatchMovies, canWatchSeries and canPlayLive. For example,
        // allowMobile false makes all three combined flags false even when every allow_all flag is
        // true. allow_live ignores the tab flags, and allowTv is stored but is part of no combined
        // flag.
        app.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
            .putStringSet("blocked_movie_cats", rules.blockedMovieCategories)
            .putStringSet("blocked_series_cats", rules.blockedSeriesCategories)
            .putStringSet("blocked_live_cats", rules.blockedLiveCategories)
            .putBoolean("allow_tv", rules.allowTv)
            .putBoolean("allow_mobile", rules.allowMobile)
            // status permitido de cada aba
            .putBoolean("allow_tab_movies", rules.allowTabMovies)
            .putBoolean("allow_tab_series", rules.allowTabSeries)
            .putBoolean("allow_tab_kids", rules.allowTabKids)
            .putBoolean("allow_tab_anime", rules.allowTabAnime)
            .putBoolean("allow_tab_novelas", rules.allowTabNovelas)
            .putBoolean("allow_tab_esportes", rules.allowTabSports)
            // flags combinadas por tipo de conteúdo
            .putBoolean("allow_movies", rules.allowMobile && rules.allowAllMovies && rules.allowTabMovies)
            .putBoolean("allow_series", rules.allowMobile && rules.allowAllSeries && rules.allowTabSeries)
            .putBoolean("allow_live", rules.allowMobile && rules.allowAllLive)
            .apply();
    }

    /**
     * Triggers a refresh, which may queue a fetch, and returns at once without waiting for it. The
     * result therefore reflects state from before any fetch queued here finishes, and it is the
     * defaults when nothing is cached.
     */
    private AccessRules currentRules(Context ctx) {
        refreshRules(ctx.getApplicationContext());
        AccessRules rules = cachedRules;
        return rules != null ? rules : new AccessRules();
    }

    public final boolean canPlayLive(Context ctx) {
        AccessRules r = currentRules(ctx);
        // Live needs only allowMobile and allowAllLive once rules are loaded. No tab flag and not
        // allowTv is consulted.
        return !r.loaded || (r.allowMobile && r.allowAllLive);
    }

    public final boolean canWatchMovies(Context ctx) {
        AccessRules r = currentRules(ctx);
        // Once rules are loaded, allowMobile, the movies tab flag and allowAllMovies must all be
        // true.
        return !r.loaded || (r.allowMobile && r.allowTabMovies && r.allowAllMovies);
    }

    public final boolean canWatchSeries(Context ctx) {
        AccessRules r = currentRules(ctx);
        // Same rule as movies, applied to the series flags.
        return !r.loaded || (r.allowMobile && r.allowTabSeries && r.allowAllSeries);
    }

    public final void ensureLoaded(Context ctx) {
        refreshRules(ctx);
    }

    /**
     * Only marks the reset. The stored fetch time is cleared by the next refreshRules, which every
     * can* check triggers.
     */
    public final void reset() {
        cachedRules = null;
        resetRequested = true;
    }

    /**
     * A null array gives an empty set. Entries are normalized, blanks are dropped, and duplicates
     * that appear after normalization collapse, with first-seen order kept. Example: [" Action ",
     * "action", ""] gives {"action"}. A number entry such as 42 becomes "42".
     */
    private static Set<String> toIdSet(JSONArray arr) {
        if (arr == null) return SetsKt.emptySet();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            String v = normalizeKey(arr.optString(i, ""));
            if (!StringsKt.isBlank(v)) out.add(v);
        }
        return out;
    }

    private static String normalizeKey(String value) {
        // Locale.US keeps the lowercasing independent of the device locale, so keys from the
        // server and keys compared later lowercase the same way.
        return StringsKt.trim(value != null ? value : "").toString().toLowerCase(Locale.US);
    }

}

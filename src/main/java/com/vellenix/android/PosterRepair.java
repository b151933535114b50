/*
 * Finds a missing poster for a movie or series through the get_vod_info or get_series_info request
 * built by PanelApi. It writes the poster into the local movies or series table and hands the URL
 * to a callback on the main thread. Each public request first skips items whose stream icon
 * already resolves to a web URL. It then checks an in-memory cache and an in-flight map keyed by
 * type, id or title, and poster URL, so one key has at most one running task. Tasks run on two
 * worker threads; they read the stored host and credentials, find an id in the database, fetch
 * JSON, pick an image through PosterUrlResolver, and cache only valid results.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class PosterRepair {
    public static final PosterRepair INSTANCE;
    /**
     * Every callback is posted onto the main looper, so callers get results on the UI thread
     * although lookups run on workers.
     */
    private static final Handler mainHandler;
    /**
     * Two worker threads, so at most two lookups run at once and further requests wait in the
     * queue.
     */
    private static final ExecutorService executor;
    // keys of lookups that are currently running
    private static final ConcurrentHashMap<String, Boolean> inFlight;
    // resolved poster URL per lookup key
    private static final ConcurrentHashMap<String, String> cache;
    /**
     * Built on first use by HttpClientHolder; Kotlin's lazy is synchronized by default, so both
     * workers share one client.
     */
    private static final Lazy<OkHttpClient> httpClient$delegate;
    /**
     * Field names are tried in order within each JSON object, and the first one giving a valid
     * http(s) URL wins; movies try movie_image first, series try cover.
     */
    private static final List<String> movieImageKeys;
    private static final List<String> seriesImageKeys;

    private PosterRepair() {
    }

    /**
     * Returns (vod id, movie_id) for one movies row matching the URL or the name, preferring a URL
     * match, and blank url or name values never match. The vod id is movie_id unless it is null or
     * empty, in which case stream_id as text is used; movie_id '' with stream_id 42 gives ("42",
     * ""). No row, or any database error, gives ("", "").
     */
    private final Pair<String, String> findMovieIds(Context context, String title, String url) {
        try {
            Cursor cursor = new CacheDatabase(context).getReadableDatabase().rawQuery("SELECT COALESCE(NULLIF(movie_id,''), CAST(stream_id AS TEXT)) AS vod_id,\n       COALESCE(movie_id, '') AS movie_id\nFROM movies\nWHERE (url=? AND TRIM(url)<>'') OR (name=? AND TRIM(name)<>'')\nORDER BY CASE WHEN url=? THEN 0 ELSE 1 END\nLIMIT 1", new String[] { url, title, url });
            Pair<String, String> ids;
            try {
                if (cursor.moveToFirst()) {
                    String vodId = cursor.getString(0);
                    String movieId = cursor.getString(1);
                    ids = new Pair<>(vodId == null ? "" : vodId, movieId == null ? "" : movieId);
                } else {
                    ids = new Pair<>("", "");
                }
            } catch (Throwable error) {
                // Closes the cursor while keeping the original error, then rethrows; the outer
                // catch turns it into the empty result.
                CloseableKt.closeFinally(cursor, error);
                throw error;
            }
            CloseableKt.closeFinally(cursor, null);
            return ids;
        } catch (Exception error) {
            return new Pair<>("", "");
        }
    }

    /**
     * Returns the first non-blank series_id whose serie column equals the name exactly, or "" when
     * there is no such row or the query fails.
     */
    private final String findSeriesId(Context context, String seriesName) {
        try {
            Cursor cursor = new CacheDatabase(context).getReadableDatabase().rawQuery("SELECT series_id FROM series WHERE serie=? AND TRIM(COALESCE(series_id,''))<>'' LIMIT 1", new String[] { seriesName });
            String seriesId;
            try {
                if (cursor.moveToFirst()) {
                    seriesId = cursor.getString(0);
                    if (seriesId == null) {
                        seriesId = "";
                    }
                } else {
                    seriesId = "";
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(cursor, error);
                throw error;
            }
            CloseableKt.closeFinally(cursor, null);
            return seriesId;
        } catch (Exception error) {
            return "";
        }
    }

    private final OkHttpClient getHttpClient() {
        return httpClient$delegate.getValue();
    }

    /**
     * Worker threads are named poster-repair and run at priority 4, one below normal.
     */
    private static Thread newWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "poster-repair");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }

    // last path segment of the URL without its extension, if it consists of digits only
    private final String extractNumericId(String url) {
        String clean = StringsKt.trim((CharSequence) StringsKt.substringBefore(url, '?', url)).toString();
        String last = StringsKt.substringAfterLast(clean, '/', clean);
        String withoutExt = StringsKt.substringBeforeLast(last, '.', last);
        int i = 0;
        boolean allDigits = true;
        while (i < withoutExt.length()) {
            char ch = withoutExt.charAt(i);
            i++;
            if (!Character.isDigit(ch)) {
                allDigits = false;
            }
        }
        String targetValue = (allDigits) ? withoutExt : ((String) null);
        return targetValue != null ? targetValue : "";
    }

    private static void deliverCachedMovie(Function1<? super String, Unit> onResolved, String cached) {
        onResolved.invoke(cached);
    }

    /**
     * The lookup stops without caching when host, user or pass is blank, when no vod id is found,
     * or when the response gives no valid URL. Only a valid poster is written to the table, cached
     * and delivered. The finally block always removes the key from inFlight, so a later request
     * can start a new lookup.
     */
    private static void fetchMoviePoster(Context context, String title, String url, String key, Function1<? super String, Unit> callback) {
        String empty = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            String storedHost = prefs.getString("host", "");
            String host = StringsKt.trimEnd(StringsKt.trim((CharSequence) (storedHost == null ? "" : storedHost)).toString(), '/');
            String storedUser = prefs.getString("user", "");
            String user = StringsKt.trim((CharSequence) (storedUser == null ? "" : storedUser)).toString();
            String storedPass = prefs.getString("pass", "");
            String pass = StringsKt.trim((CharSequence) (storedPass != null ? storedPass : empty)).toString();
            boolean isConfigEmpty = StringsKt.isBlank(host) || StringsKt.isBlank(user) || StringsKt.isBlank(pass);
            if (isConfigEmpty) {
                return;
            }
            Pair<String, String> ids = INSTANCE.findMovieIds(context, title, url);
            // A blank database id falls back to the digits in the stream URL's file name.
            String vodId = StringsKt.isBlank(ids.getFirst()) ? INSTANCE.extractNumericId(url) : ids.getFirst();
            if (StringsKt.isBlank(vodId)) {
                return;
            }
            String endpoint = PanelApi.buildRequestUrl(host, user, pass, "get_vod_info", MapsKt.mapOf(TuplesKt.to("vod_id", vodId)));
            String json = INSTANCE.fetchJson(endpoint);
            String poster = PosterUrlResolver.INSTANCE.pickPosterUrl(context, host, new JSONObject(json), movieImageKeys);
            if (!PosterUrlResolver.INSTANCE.isValidUrl(poster)) {
                return;
            }
            INSTANCE.updateMovieLogo(context, title, url, ids, poster);
            // The poster is cached before inFlight is cleared, so a request arriving in between
            // gets the cached URL instead of starting another fetch.
            cache.put(key, poster);
            mainHandler.post(() -> deliverFetchedMovie(callback, poster));
        } catch (Exception e) {
            // a failed lookup leaves the key uncached so it can be retried
        } finally {
            inFlight.remove(key);
        }
    }

    private static void deliverFetchedMovie(Function1<? super String, Unit> callback, String poster) {
        callback.invoke(poster);
    }

    private static void deliverCachedSeries(Function1<? super String, Unit> onResolved, String cached) {
        onResolved.invoke(cached);
    }

    /**
     * Same flow as fetchMoviePoster but against the series endpoint; a non-blank seriesId is used
     * as given, and only a blank one falls back to a name lookup.
     */
    private static void fetchSeriesPoster(Context context, String seriesId, String title, String key, Function1<? super String, Unit> callback) {
        String empty = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
            String storedHost = prefs.getString("host", "");
            String host = StringsKt.trimEnd(StringsKt.trim((CharSequence) (storedHost == null ? "" : storedHost)).toString(), '/');
            String storedUser = prefs.getString("user", "");
            String user = StringsKt.trim((CharSequence) (storedUser == null ? "" : storedUser)).toString();
            String storedPass = prefs.getString("pass", "");
            String pass = StringsKt.trim((CharSequence) (storedPass != null ? storedPass : empty)).toString();
            boolean isConfigEmpty = StringsKt.isBlank(host) || StringsKt.isBlank(user) || StringsKt.isBlank(pass);
            if (isConfigEmpty) {
                return;
            }
            String sid = (StringsKt.isBlank(seriesId)) ? INSTANCE.findSeriesId(context, title) : seriesId;
            if (StringsKt.isBlank(sid)) {
                return;
            }
            String endpoint = PanelApi.buildRequestUrl(host, user, pass, "get_series_info", MapsKt.mapOf(TuplesKt.to("series_id", sid)));
            String json = INSTANCE.fetchJson(endpoint);
            String poster = PosterUrlResolver.INSTANCE.pickPosterUrl(context, host, new JSONObject(json), seriesImageKeys);
            if (!PosterUrlResolver.INSTANCE.isValidUrl(poster)) {
                return;
            }
            INSTANCE.updateSeriesLogo(context, title, sid, poster);
            cache.put(key, poster);
            mainHandler.post(() -> deliverFetchedSeries(callback, poster));
        } catch (Exception e) {
            // a failed lookup leaves the key uncached so it can be retried
        } finally {
            inFlight.remove(key);
        }
    }

    private static void deliverFetchedSeries(Function1<? super String, Unit> callback, String poster) {
        callback.invoke(poster);
    }

    /**
     * Runs a blocking GET on the calling worker thread. A non-2xx status or a missing or blank
     * body becomes "{}", which later yields no poster. Network errors propagate as IOException to
     * the fetch method's catch, and the response is closed on every path.
     */
    private final String fetchJson(String endpoint) throws IOException {
        Request req = new Request.Builder().url(endpoint).get().header("User-Agent", "Mozilla/5.0 (Linux; Android 9; SAMPLEBOX) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36").header("Accept", "application/json,text/plain,*/*").build();
        Response response = getHttpClient().newCall(req).execute();
        String result;
        try {
            if (!response.isSuccessful()) {
                result = "{}";
            } else {
                ResponseBody body = response.body();
                String text = body != null ? body.string() : null;
                if (text == null) {
                    text = "";
                }
                result = !StringsKt.isBlank(text) ? text : "{}";
            }
        } catch (Throwable error) {
            CloseableKt.closeFinally(response, error);
            throw error;
        }
        CloseableKt.closeFinally(response, null);
        return result;
    }

    /**
     * Sets logo and poster on every movies row matching the URL, the name, the movie_id, or a
     * stream_id whose text equals the vod id; the TRIM checks stop blank values from matching.
     * clearAll runs only when the update did not throw, and errors are ignored.
     */
    private final void updateMovieLogo(Context context, String title, String url, Pair<String, String> ids, String poster) {
        try {
            new CacheDatabase(context).getWritableDatabase().execSQL("UPDATE movies\nSET logo=?, poster=?\nWHERE (url=? AND TRIM(url)<>'') OR (name=? AND TRIM(name)<>'') OR (movie_id=? AND TRIM(movie_id)<>'') OR (CAST(stream_id AS TEXT)=? AND TRIM(CAST(stream_id AS TEXT))<>'')", new String[] { poster, poster, url, title, ids.getSecond(), ids.getFirst() });
            CatalogRepository.Companion.clearAll();
        } catch (Exception e) {
        }
    }

    /**
     * Matches on serie name or series_id without blank checks; as with movies, clearAll follows
     * only a successful update.
     */
    private final void updateSeriesLogo(Context context, String title, String sid, String poster) {
        try {
            new CacheDatabase(context).getWritableDatabase().execSQL("UPDATE series SET logo=?, poster=? WHERE serie=? OR series_id=?", new String[] { poster, poster, title, sid });
            CatalogRepository.Companion.clearAll();
        } catch (Exception e) {
        }
    }

    /**
     * Can be called from any thread. Only the application context reaches the worker task. Nothing
     * happens when streamIcon already resolves to an http(s) URL; that check uses the stored host.
     */
    public final void requestMoviePoster(Context context, String title, String url, String posterUrl, String streamIcon, Function1<? super String, Unit> onResolved) {
        Context appCtx = context.getApplicationContext();
        if (PosterUrlResolver.INSTANCE.isValidUrl(PosterUrlResolver.resolveImageUrl$default(PosterUrlResolver.INSTANCE, appCtx, streamIcon, null, 4, null))) {
            return;
        }
        String key = (("movie|" + ((StringsKt.isBlank(url)) ? title : url)) + '|' + posterUrl).toLowerCase(Locale.US);
        String cached = cache.get(key);
        if (cached != null) {
            if (!StringsKt.isBlank(cached)) {
                mainHandler.post(() -> deliverCachedMovie(onResolved, cached));
            }
            return;
        }
        // putIfAbsent is atomic, so when callers race on one key only the first submits a task.
        // The others return without ever getting a callback.
        Boolean alreadyRunning = inFlight.putIfAbsent(key, Boolean.TRUE);
        if (alreadyRunning != null) {
            return;
        }
        executor.execute(() -> fetchMoviePoster(appCtx, title, url, key, onResolved));
    }

    public final void requestSeriesPoster(Context context, String title, String seriesId, String posterUrl, String streamIcon, Function1<? super String, Unit> onResolved) {
        Context appCtx = context.getApplicationContext();
        if (PosterUrlResolver.INSTANCE.isValidUrl(PosterUrlResolver.resolveImageUrl$default(PosterUrlResolver.INSTANCE, appCtx, streamIcon, null, 4, null))) {
            return;
        }
        // seriesId "77" with posterUrl "" gives "series|77|"; a blank seriesId uses the title.
        String key = (("series|" + ((StringsKt.isBlank(seriesId)) ? title : seriesId)) + '|' + posterUrl).toLowerCase(Locale.US);
        String cached = cache.get(key);
        if (cached != null) {
            if (!StringsKt.isBlank(cached)) {
                mainHandler.post(() -> deliverCachedSeries(onResolved, cached));
            }
            return;
        }
        Boolean alreadyRunning = inFlight.putIfAbsent(key, Boolean.TRUE);
        if (alreadyRunning != null) {
            return;
        }
        executor.execute(() -> fetchSeriesPoster(appCtx, seriesId, title, key, onResolved));
    }

    static {
        INSTANCE = new PosterRepair();
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newFixedThreadPool(2, runnable -> newWorkerThread(runnable));
        inFlight = new ConcurrentHashMap<>();
        cache = new ConcurrentHashMap<>();
        httpClient$delegate = LazyKt.lazy(HttpClientHolder.INSTANCE);
        movieImageKeys = CollectionsKt.listOf("movie_image", "cover_big", "cover", "stream_icon", "poster", "poster_path", "image", "thumbnail", "icon");
        seriesImageKeys = CollectionsKt.listOf("cover", "cover_big", "movie_image", "stream_icon", "poster", "poster_path", "image", "thumbnail", "icon");
    }
}

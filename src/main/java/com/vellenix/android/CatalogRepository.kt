/*
 * Serves movie, series and live-channel lists, along with favorites, continue-watching and
 * watched-episode state, from a local SQLite cache. When local category queries find nothing, it
 * falls back to server requests built by XtreamUrls.buildPlayerApiUrl. A category request runs
 * resolveCategoryMatch, then buildCategoryFilter or buildCategoryIdFilter into SQL, then a
 * full-table scan through matchesCategory, then searchMoviesRemote or searchSeriesRemote. Category
 * lists and result pages live in companion-object state shared by all instances, keyed with
 * cacheVersionKey, and category-order saves call clearAll. Database and network work blocks the
 * calling thread.
 */
package com.vellenix.android

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray

/**
 * Catalog reads come from the local SQLite cache. Remote fetches are the fallback. Guest mode is
 * redirected to PlaylistRepository in most public entry points.
 */
class CatalogRepository(context: Context) {
    /**
     * Only the application context is kept, so the repository does not hold on to whichever
     * Activity or Service created it. CacheDatabase, the preferences and PosterUrlResolver all
     * receive this one context.
     */
    private val appContext: Context = context.applicationContext
    private val dbHelper = CacheDatabase(appContext)
    /**
     * The "iptv" preferences supply host, user and pass for readCredentials and the fetch*Remote
     * methods, and last_cache_update for cacheVersionKey. They also hold the download_phase,
     * download_running and cache_pronto flags that isDownloadPending reads.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    /**
     * Everything here belongs to the class, not the instance. Lists cached by one
     * CatalogRepository are therefore seen by any other created in the same process, and clearAll
     * empties them for all.
     */
    companion object {
        // Set once ensureIndexes has run. @Volatile lets the unlocked first check in ensureIndexes
        // see a value that another thread wrote under the class lock.
        @Volatile
        private var cacheReady = false
        // Cached category lists; null means not loaded yet. The get*CategoriesCached methods also
        // treat an empty list as not loaded and query again, so an empty table is re-read on every
        // such call.
        @Volatile
        private var movieCategories: List<CatalogCategory>? = null
        @Volatile
        private var seriesCategories: List<CatalogCategory>? = null
        @Volatile
        private var liveCategories: List<CatalogCategory>? = null

        // Pages of movies keyed by the strings built in searchMovies, getMoviesByCategory and
        // getMoviesByCategoryExact, with at most 80 entries kept.
        private val categoryLru = CategoryLruCache()

        // Pages of series from the two getSeriesByCategory overloads and searchSeries. Their key
        // formats match the movie ones, but a separate map keeps identical keys from colliding.
        private val itemLru = ItemLruCache()

        // Whole channel lists from getLiveChannels, one per category key, capped at 12 entries
        // because those lists carry no page limit.
        private val shortLru = ShortLruCache()

        // The maps are access-ordered, so even a get moves the entry to the tail and changes the
        // map's structure. Reads therefore take the same companion lock as writes.
        @Synchronized
        private fun readShort(key: String): List<ChannelItem>? = shortLru[key]

        @Synchronized
        private fun writeShort(key: String, value: List<ChannelItem>) {
            shortLru[key] = value
        }

        @Synchronized
        private fun readCategory(key: String): List<MovieItem>? = categoryLru[key]

        @Synchronized
        private fun writeCategory(key: String, value: List<MovieItem>) {
            categoryLru[key] = value
        }

        @Synchronized
        private fun readItem(key: String): List<SeriesItem>? = itemLru[key]

        @Synchronized
        private fun writeItem(key: String, value: List<SeriesItem>) {
            itemLru[key] = value
        }

        // Drops the three category lists and every cached page. cacheReady is left as it is,
        // because the indexes stay in the database.
        @Synchronized
        fun clearAll() {
            movieCategories = null
            seriesCategories = null
            liveCategories = null
            categoryLru.clear()
            itemLru.clear()
            shortLru.clear()
        }

        // Swallows the failure of one statement so that, in ensureIndexes, a missing table does
        // not stop the remaining CREATE INDEX statements from running.
        private fun execIgnoringErrors(db: SQLiteDatabase, sql: String) {
            try {
                db.execSQL(sql)
            } catch (e: Exception) {
            }
        }

        // Adds loose spellings of a channel label for findChannelForEvent. Trace for "SporTV 2 + 3
        // canais": the first regex cuts from "+ 3" to the end, leaving "SporTV 2". The plus and
        // trailing-caps steps leave that unchanged, the first-word step gives "SporTV", and
        // dropping the trailing number gives "SporTV" again, so the set gains two entries.
        private fun addSearchVariants(target: LinkedHashSet<String>, value: String) {
            val baseValue = value
                .replace(Regex("\\+\\s*\\d+.*$"), "")
                .replace(Regex("\\b(canais?|transmissao|transmissão|assistir)\\b", RegexOption.IGNORE_CASE), "")
                .trim(' ', ',', '•', '|', '/', '-')
                .trim()
            // Nothing is left to vary, so this label adds nothing. Otherwise the unaltered base
            // goes in first, and the LinkedHashSet keeps that insertion order for later lookups.
            if (baseValue.isBlank()) return
            target += baseValue
            target += baseValue.replace("+", " ").trim()
            target += baseValue.replace("+", "").trim()
            // The first word alone, e.g. "Premiere Clube" gives "Premiere"; this broad variant is
            // what lets a short channel name match a longer event label.
            target += baseValue.substringBefore(" ").trim()
            // Removes a trailing number after whitespace: "ESPN 4" becomes "ESPN".
            target += baseValue.replace(Regex("\\s+\\d+$"), "").trim()
            // Removes a trailing word of one to three capitals: "ESPN HD" becomes "ESPN" and
            // "Globo SP" becomes "Globo".
            target += baseValue.replace(Regex("\\s+[A-Z]{1,3}$"), "").trim()
        }
    }

    /**
     * LinkedHashMap with accessOrder set to true, so iteration runs from least to most recently
     * used. Returning true once size exceeds 12 evicts the eldest entry right after the insert
     * that made the size 13.
     */
    private class ShortLruCache : LinkedHashMap<String, List<ChannelItem>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<ChannelItem>>?): Boolean {
            return size > 12
        }
    }

    /**
     * Same LRU scheme with an 80-entry cap; the initial capacity of 64 is a sizing hint for the
     * backing table, not a limit.
     */
    private class CategoryLruCache : LinkedHashMap<String, List<MovieItem>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MovieItem>>?): Boolean {
            return size > 80
        }
    }

    /**
     * Series counterpart of CategoryLruCache, also evicting past 80 entries.
     */
    private class ItemLruCache : LinkedHashMap<String, List<SeriesItem>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SeriesItem>>?): Boolean {
            return size > 80
        }
    }

    /**
     * Result of resolveCategoryMatch. names are stored category names, compared
     * case-insensitively. ids are category ids, matched against both the category_id column and
     * the category_ids list column.
     */
    private data class CategoryMatch(val names: Set<String>, val ids: Set<String>)
    /**
     * One entry of the server's category list; fetchCategories keeps it only when both id and name
     * are non-blank.
     */
    private data class RemoteCategory(val id: String, val name: String)

    /**
     * Lists categories with counts in display order. The counts table is read first and returned
     * as soon as it yields rows. Otherwise the content table is grouped by category_id and
     * category, keeping rows with a non-blank title in nameColumn and, when requireUrlForRemote is
     * true, a non-blank url. Errors in either query are swallowed, so the result can be empty.
     */
    private fun queryCategoryCounts(countsTable: String, tableName: String, nameColumn: String, requireUrlForRemote: Boolean): List<CatalogCategory> {
        ensureIndexes()
        val db = dbHelper.readableDatabase
        val fromCounts = mutableListOf<CatalogCategory>()
        try {
            val sqlFromCounts = """
                SELECT COALESCE(category_id, '') AS category_id,
                       category,
                       total,
                       posicao
                FROM $countsTable
                WHERE total > 0 AND TRIM(COALESCE(category, '')) <> ''
                ORDER BY posicao ASC, category COLLATE NOCASE
            """.trimIndent()
            db.rawQuery(sqlFromCounts, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(1).orEmpty().trim()
                    if (name.isNotEmpty()) {
                        fromCounts.add(
                            CatalogCategory(
                                cursor.getString(0).orEmpty().trim(),
                                name,
                                cursor.getInt(2),
                                cursor.getInt(3)
                            )
                        )
                    }
                }
            }
            // Returning here means the grouping query over the whole content table runs only when
            // the counts table is empty or its query failed.
            if (fromCounts.isNotEmpty()) {
                val seen = HashSet<String>()
                // seen.add returns false for a repeat, so the first row per id and normalized name
                // wins. Under the posicao ordering, "Ação" and "ACAO" under id 12 both key as
                // "12|acao", and the lower-positioned row stays.
                return fromCounts.filter { seen.add("${it.id}|${normalizeName(it.name)}") }
            }
        } catch (e: Exception) { }
        /**
         * Live and movie callers pass true, series callers pass false. The fragment is spliced
         * into the SQL text rather than bound as an argument.
         */
        val remoteFilter = if (requireUrlForRemote) "AND url IS NOT NULL AND TRIM(url)<>''" else ""
        /**
         * Grouping by both columns means one name listed under two ids gives two rows, and the id
         * inside the dedupe key keeps both of them.
         */
        val sqlFromRemote = """
            SELECT COALESCE(category_id, '') AS category_id,
                   category,
                   COUNT(1) AS total,
                   MIN(posicao) AS posicao
            FROM $tableName
            WHERE category IS NOT NULL
              AND TRIM(category)<>''
              AND $nameColumn IS NOT NULL
              AND TRIM($nameColumn)<>''
              $remoteFilter
            GROUP BY category_id, category
            HAVING total > 0
            ORDER BY posicao ASC, category COLLATE NOCASE
        """.trimIndent()
        try {
            db.rawQuery(sqlFromRemote, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(1).orEmpty().trim()
                    if (name.isNotEmpty()) {
                        fromCounts.add(
                            CatalogCategory(
                                cursor.getString(0).orEmpty().trim(),
                                name,
                                cursor.getInt(2),
                                cursor.getInt(3)
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) { }
        /**
         * fromCounts can still hold rows read before the counts query threw midway; this second
         * dedupe merges them with the grouped rows.
         */
        val seen = HashSet<String>()
        return fromCounts.filter { seen.add("${it.id}|${normalizeName(it.name)}") }
    }
    /**
     * Decides whether a page may enter an LRU. A non-empty page always may; an empty one is cached
     * only when isDownloadPending is false. Emptiness seen during a download is thus queried again
     * on the next call instead of staying until the next cache version.
     */
    private fun hasFreshResults(items: List<*>, page: Int): Boolean {
        if (items.isNotEmpty()) return true
        if (page == 0 && isDownloadPending()) return false
        return !isDownloadPending()
    }
    /**
     * Turns a JSON-like or delimited list into parts. The text ["Ação","12"] loses its brackets
     * and quotes and splits into Ação and 12, while 3,7|9 gives 3, 7 and 9. Blank parts and the
     * literal text null, in any case, are dropped.
     */
    private fun splitCategoryNames(categories: String): List<String> {
        return categories
            .replace("[", "")
            .replace("]", "")
            .replace("\"", "")
            .split(",", "|", ";")
            .map { it.trim() }
            .filter { it.isNotBlank() && it.lowercase(Locale.US) != "null" }
    }
    /**
     * Warms what a live screen needs: indexes, the live category list, then one channel list. That
     * list is for the requested category or, when none is given, for the first cached category's
     * buildKey() value. Each step catches its own Exception, so one failure does not skip the next
     * and none propagates.
     */
    fun prefetchLive(category: String = "") {
        try {
            ensureIndexes()
        } catch (e: Exception) { }
        try {
            getLiveCategoryNames()
        } catch (e: Exception) { }
        var target = category.trim()
        if (target.isBlank()) {
            var firstKey = ""
            try {
                // liveCategories was normally just filled by getLiveCategoryNames. In guest mode
                // that call returns PlaylistRepository data without storing it, so the field may
                // still be null and target stays blank.
                liveCategories?.firstOrNull()?.buildKey()?.let { firstKey = it }
            } catch (e: Exception) { }
            target = firstKey
        }
        if (target.isNotBlank()) {
            try {
                getLiveChannels(target)
            } catch (e: Exception) { }
        }
    }

    /**
     * Returns null when any of host, user or pass is blank, and callers treat that as no remote
     * access. Trailing slashes are stripped from host so the paths appended later join with a
     * single slash.
     */
    private fun readCredentials(): Triple<String, String, String>? {
        val serverUrl = prefs.getString("host", "").orEmpty().trim().trimEnd('/')
        val username = prefs.getString("user", "").orEmpty().trim()
        val password = prefs.getString("pass", "").orEmpty().trim()
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
            return null
        }
        return Triple(serverUrl, username, password)
    }
    /**
     * Maps the content table to the server action. Live and any other table name return an empty
     * list without touching the network.
     */
    private fun fetchCategories(table: String): List<RemoteCategory> {
        val action = when (table) {
            "movies" -> "get_vod_categories"
            "series" -> "get_series_categories"
            else -> return emptyList()
        }
        val categories = fetchJsonArray(action)
        val out = ArrayList<RemoteCategory>()
        for (idx in 0 until categories.length()) {
            val obj = categories.optJSONObject(idx) ?: continue
            val id = obj.optString("category_id").trim()
            val name = obj.optString("category_name").trim()
            if (id.isNotBlank() && name.isNotBlank()) out.add(RemoteCategory(id, name))
        }
        return out
    }

    /**
     * Calls the player API and returns the body as a JSONArray. Missing credentials, a body that
     * does not start with [ (such as an error object), or any exception during connect, read or
     * parse all yield an empty array. Callers therefore see a failure the same way as an empty
     * list.
     */
    private fun fetchJsonArray(action: String, extraParams: Map<String, String> = emptyMap()): JSONArray {
        val creds = readCredentials() ?: return JSONArray()
        return try {
            // XtreamUrls builds the request URL from the credentials, the action and extra
            // parameters such as category_id.
            val url = URL(XtreamUrls.buildPlayerApiUrl(creds.first, creds.second, creds.third, action, extraParams))
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 18000
            }
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { reader ->
                val body = reader.readText().trim()
                if (body.startsWith("[")) JSONArray(body) else JSONArray()
            }
        } catch (e: Exception) {
            JSONArray()
        }
    }
    /**
     * Reduces a name to a comparison key. For "Ação & Aventura!", lowercasing and NFD split ç and
     * ã into base letters plus marks, and removing the marks gives "acao & aventura!". Other
     * characters then become spaces and runs of spaces collapse, ending as "acao aventura". On any
     * exception the trimmed, lowercased input is returned instead.
     */
    private fun normalizeName(value: String): String {
        return try {
            Normalizer.normalize(value.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .replace("[^a-z0-9 ]".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (e: Exception) {
            value.trim().lowercase(Locale.getDefault())
        }
    }
    /**
     * Every LRU key embeds this value. When last_cache_update changes, lookups build new keys and
     * miss; the old entries are not removed but age out of the LRU.
     */
    private fun cacheVersionKey(): String = "23:${prefs.getLong("last_cache_update", 0L)}"
    /**
     * A tighter key than normalizeName, used for channel matching. Accents go, + becomes the word
     * plus, the letters fc are removed wherever they occur, and everything outside a-z0-9 is
     * dropped, spaces included. "SporTV+" becomes "sportvplus" and "Premiere FC 2" becomes
     * "premiere2".
     */
    private fun normalizeKey(value: String): String {
        return Normalizer.normalize(value.lowercase(Locale.US), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("+", " plus ")
            .replace("fc", "")
            .replace("[^a-z0-9]".toRegex(), "")
            .trim()
    }
    /**
     * Tests for one id inside a comma-separated column in four ways: equal, first, middle and
     * last. For id 7 it accepts "7", "7,12", "3,7,12" and "3,7" but not "17,3" or "3,17".
     * addNameVariants must feed the four placeholders in that order.
     */
    private fun buildCategoryIdsClause(column: String = "category_ids"): String {
        return "($column=? OR $column LIKE ? OR $column LIKE ? OR $column LIKE ?)"
    }
    /**
     * Passes an image reference through PosterUrlResolver.INSTANCE.resolveImageUrl, with null as
     * the third argument.
     */
    private fun proxyLogo(url: String?): String = PosterUrlResolver.INSTANCE.resolveImageUrl(appContext, url, null)
    /**
     * Reads the id:<id>|name:<name> form; text lacking either a colon or a pipe is returned whole
     * as a plain name. "id:12|name:Ação" gives (12, Ação), "Ação" gives ("", Ação), and "id:12"
     * without a pipe gives ("", id:12). Unknown parts are ignored, and a missing name: part leaves
     * the whole input as the name. substringAfter splits at the first colon only, so "name:A:B"
     * yields A:B.
     */
    private fun parseCategorySpec(raw: String): Pair<String, String> {
        val trimmed = raw.trim()
        if (":" !in trimmed || "|" !in trimmed) {
            return Pair("", trimmed)
        }
        var categoryId = ""
        var categoryName = trimmed
        for (part in trimmed.split("|")) {
            when {
                part.startsWith("id:", ignoreCase = true) -> categoryId = part.substringAfter(":").trim()
                part.startsWith("name:", ignoreCase = true) -> categoryName = part.substringAfter(":").trim()
                else -> {}
            }
        }
        return Pair(categoryId, categoryName)
    }
    /**
     * Builds an OR of SQL predicates and an argument array that must stay in placeholder order.
     * Names become a case-insensitive IN on the trimmed column. Ids add a category_id IN plus one
     * four-way category_ids clause per id. For names {Ação} and ids {12}, the arguments are Ação,
     * 12, 12, 12,%, %,12,% and %,12. An empty match yields 1=0, which selects no rows and sends
     * the caller on to its fallbacks.
     */
    private fun buildCategoryFilter(match: CategoryMatch, column: String = "category"): Pair<String, Array<String>> {
        val predicates = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (match.names.isNotEmpty()) {
            val placeholders = match.names.joinToString(", ", prefix = "TRIM(COALESCE($column, '')) COLLATE NOCASE IN (", postfix = ")") { "?" }
            predicates += placeholders
            args.addAll(match.names)
        }
        if (match.ids.isNotEmpty()) {
            val placeholders = match.ids.joinToString(", ", prefix = "category_id IN (", postfix = ")") { "?" }
            predicates += placeholders
            args.addAll(match.ids)
            match.ids.forEach { id ->
                predicates += buildCategoryIdsClause()
                addNameVariants(args, id)
            }
        }
        if (predicates.isEmpty()) {
            return Pair("1=0", emptyArray())
        }
        return Pair(predicates.joinToString(" OR ", prefix = "(", postfix = ")"), args.toTypedArray())
    }
    private fun newLiveChannel(name: String, logo: String, url: String, epg: String, category: String, streamId: Int): ChannelItem {
        return ChannelItem(name, logo, url, epg, category, streamId)
    }
    /**
     * Finds an id for a category name, first in the counts table and then in the nome column of
     * table. Both lookups are case-insensitive and skip blank ids, and the first non-blank hit
     * wins. A failing query falls through to the next source, and "" means nothing was found.
     */
    private fun lookupCategoryId(db: SQLiteDatabase, table: String, countsTable: String, name: String): String {
        val cleanName = name.trim()
        if (cleanName.isBlank()) return ""
        try {
            db.rawQuery(
                "SELECT category_id FROM $countsTable WHERE category=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1",
                arrayOf(cleanName)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getString(0).orEmpty().trim()
                }
            }
        } catch (e: Exception) { }
        try {
            db.rawQuery(
                "SELECT category_id FROM $table WHERE nome=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1",
                arrayOf(cleanName)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getString(0).orEmpty().trim()
                }
            }
        } catch (e: Exception) { }
        return ""
    }
    /**
     * Filter for the exact-category overloads. A non-blank id decides alone: category_id must
     * equal it or category_ids must list it, and the name is not consulted. A case-insensitive
     * name comparison applies only when the id is blank, and with both blank the filter is 1=0.
     * For id 12 the arguments are 12, 12, 12,%, %,12,% and %,12.
     */
    private fun buildCategoryIdFilter(categoryId: String, categoryName: String, column: String = "category"): Pair<String, Array<String>> {
        val clean = categoryId.trim()
        val name = categoryName.trim()
        val predicates = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (clean.isNotBlank()) {
            predicates += "TRIM(COALESCE(category_id, '')) = ?"
            args += clean
            predicates += buildCategoryIdsClause()
            addNameVariants(args, clean)
        } else if (name.isNotBlank()) {
            predicates += "TRIM(COALESCE($column, '')) = ? COLLATE NOCASE"
            args += name
        }
        if (predicates.isEmpty()) {
            return Pair("1=0", emptyArray())
        }
        return Pair(predicates.joinToString(" OR ", prefix = "(", postfix = ")"), args.toTypedArray())
    }
    /**
     * Creates the lookup indexes once per process. The volatile check lets later calls skip the
     * lock. The second check inside the lock stops two threads that both passed the first check
     * from repeating the work. The lock is the class object, so all instances share it.
     */
    private fun ensureIndexes() {
        if (cacheReady) return
        synchronized(CatalogRepository::class.java) {
            if (cacheReady) return
            // There is no catch here. If opening the writable database throws, the exception
            // reaches this caller, yet finally still marks the work as done and later calls return
            // at once. Failures of single statements are swallowed by execIgnoringErrors.
            try {
                val db = dbHelper.writableDatabase
                listOf(
                    "CREATE INDEX IF NOT EXISTS idx_movies_category_name_fast ON movies(category, name COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_movies_category_id_fast ON movies(category_id, name COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_movies_stream_id_fast ON movies(stream_id)",
                    "CREATE INDEX IF NOT EXISTS idx_movie_category_counts_fast ON movie_category_counts(total, posicao, category)",
                    "CREATE INDEX IF NOT EXISTS idx_movies_name_fast ON movies(name COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_series_category_serie_fast ON series(category, serie COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_series_category_id_fast ON series(category_id, serie COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_series_id_fast ON series(series_id)",
                    "CREATE INDEX IF NOT EXISTS idx_series_category_counts_fast ON series_category_counts(total, posicao, category)",
                    "CREATE INDEX IF NOT EXISTS idx_series_serie_fast ON series(serie COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_movie_categories_order_fast ON movie_categories_order(posicao, nome)",
                    "CREATE INDEX IF NOT EXISTS idx_series_categories_order_fast ON series_categories_order(posicao, nome)",
                    "CREATE INDEX IF NOT EXISTS idx_live_category_name_fast ON live(category, name COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_live_category_id_fast ON live(category_id, name COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_live_category_counts_fast ON live_category_counts(total, posicao, category)",
                    "CREATE INDEX IF NOT EXISTS idx_live_name_fast ON live(name COLLATE NOCASE)",
                    "CREATE INDEX IF NOT EXISTS idx_live_url_fast ON live(url)",
                    "CREATE INDEX IF NOT EXISTS idx_live_categories_order_fast ON live_categories_order(posicao, nome)",
                    "CREATE INDEX IF NOT EXISTS idx_favorites_tipo_url_fast ON favorites(tipo, url)",
                    "CREATE INDEX IF NOT EXISTS idx_continue_watching_tipo_time_fast ON continue_watching(tipo, last_watched DESC)"
                ).forEach { sql -> execIgnoringErrors(db, sql) }
            } finally {
                cacheReady = true
            }
        }
    }
    /**
     * Runs inside the transaction of saveCategoryOrderWithIds. It first renames each content row's
     * category to the name its category_id has in the order table; rows with no id or no named
     * match are left as they are. It then empties the counts table and refills it by trimmed name.
     * total is the row count and posicao is the smallest position, with NULL counted as 0. Each
     * step swallows its own errors.
     */
    private fun rebuildCategoryCounts(db: SQLiteDatabase, table: String, ordersTable: String, countsTable: String) {
        try {
            db.execSQL(
                """
                UPDATE $table
                SET category = (
                    SELECT nome FROM $ordersTable
                    WHERE $ordersTable.category_id = $table.category_id
                    LIMIT 1
                )
                WHERE TRIM(COALESCE(category_id, '')) <> ''
                  AND EXISTS (
                    SELECT 1 FROM $ordersTable
                    WHERE $ordersTable.category_id = $table.category_id
                      AND TRIM(COALESCE(nome, '')) <> ''
                  )
                """.trimIndent()
            )
        } catch (e: Exception) { }
        try {
            // category_id is a bare column in the grouped SELECT, so SQLite takes it from one row
            // of the group. A name shared by rows with different ids keeps a single id in the
            // counts table.
            db.execSQL("DELETE FROM $countsTable")
            db.execSQL(
                """
                INSERT OR REPLACE INTO $countsTable(category, category_id, total, posicao)
                SELECT TRIM(COALESCE(category, '')) AS category,
                       COALESCE(NULLIF(category_id, ''), '') AS category_id,
                       COUNT(1) AS total,
                       MIN(COALESCE(posicao, 0)) AS posicao
                FROM $table
                WHERE TRIM(COALESCE(category, '')) <> ''
                GROUP BY TRIM(COALESCE(category, ''))
                HAVING total > 0
                """.trimIndent()
            )
        } catch (e: Exception) { }
    }
    /**
     * Expands a category selection into the names and ids to filter by. A blank name returns an
     * empty match at once. Every counts-table row with a positive total and a name is compared: it
     * matches when its id is among the selected values, or its name equals the selection, or both
     * share a normalized key, or one normalized key contains the other with the contained side at
     * least 3 characters long. An unknown table makes the query fail, leaving the selection itself
     * as the only name.
     */
    private fun resolveCategoryMatch(table: String, categories: String): CategoryMatch {
        val (categoryId, rawName) = parseCategorySpec(categories)
        val categoryName = rawName.trim()
        if (categoryName.isBlank()) return CategoryMatch(emptySet(), emptySet())
        val normalizedSelected = normalizeName(categoryName)
        // names feeds only the id test and the digit filter below; the returned names come from
        // matchedNames. Because of the split, a selection such as "Ação, Drama" also offers Ação
        // and Drama as candidate ids.
        val names = splitCategoryNames(categoryName).toMutableSet()
        names.add(categoryName)
        if (categoryId.isNotBlank()) {
            names.add(categoryId)
        }
        val matchedNames = linkedSetOf<String>()
        val ids = linkedSetOf<String>()
        val db = dbHelper.readableDatabase
        val countsTable = when (table) {
            "movies" -> "movie_category_counts"
            "series" -> "series_category_counts"
            "live" -> "live_category_counts"
            else -> ""
        }
        try {
            db.rawQuery(
                """
                SELECT DISTINCT category,
                       COALESCE(category_id, '') AS category_id
                FROM $countsTable
                WHERE total > 0 AND TRIM(COALESCE(category, '')) <> ''
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val storedName = cursor.getString(0).orEmpty().trim()
                    val storedId = cursor.getString(1).orEmpty().trim()
                    val normalizedStored = normalizeName(storedName)
                    val idMatches = storedId in names
                    // Containment is loose. Selecting "Filmes Ação" (key "filmes acao") also
                    // matches a stored "Ação" (key "acao", 4 characters), because the selection's
                    // key contains it.
                    val nameMatches = storedName.equals(categoryName, ignoreCase = true)
                            || (normalizedSelected.isNotEmpty() && normalizedStored == normalizedSelected)
                            || (normalizedSelected.length >= 3 && normalizedStored.contains(normalizedSelected))
                            || (normalizedStored.length >= 3 && normalizedSelected.contains(normalizedStored))
                    if (!idMatches && !nameMatches) continue
                    if (storedName.isNotBlank()) matchedNames.add(storedName)
                    if (storedId.isNotBlank()) ids.add(storedId)
                }
            }
        } catch (e: Exception) { }
        // Nothing in the counts table matched, so the raw selection becomes the name and the SQL
        // name test still has something to compare.
        if (matchedNames.isEmpty()) {
            matchedNames.add(categoryName)
        }
        // Mantém como IDs os valores informados que contêm dígitos.
        val explicitIds = names
            .filter { value -> value.any(Char::isDigit) }
            .toCollection(mutableListOf())
        // For the spec id:12|name:Top 10, both 12 and Top 10 are added here, next to any ids found
        // in the table.
        ids.addAll(explicitIds)
        return CategoryMatch(names = matchedNames, ids = ids.filter { it.isNotBlank() }.toSet())
    }
    /**
     * Row-level category test used by the full-scan fallbacks. A row's ids are its category_ids
     * list plus its category_id, and any id shared with the match decides at once. Otherwise the
     * row name must equal a selected name, share its normalized key, or contain or be contained in
     * it. Here the contained side needs at least 4 characters, one more than resolveCategoryMatch
     * requires. A row whose name normalizes to nothing fails the name test.
     */
    private fun matchesCategory(match: CategoryMatch, rowName: String?, rowId: String?, categoryIds: String?): Boolean {
        val name = rowName?.trim().orEmpty()
        val id = rowId?.trim().orEmpty()
        val rowIds = splitCategoryNames(categoryIds.orEmpty()).toMutableSet()
        if (id.isNotBlank()) rowIds.add(id)
        if (match.ids.isNotEmpty() && match.ids.any { it.isNotBlank() && it in rowIds }) {
            return true
        }
        if (match.names.isEmpty()) return false
        val normalized = normalizeName(name)
        if (normalized.isBlank()) return false
        // Selected "Top" (3 characters) does not match a row "Top Filmes" by containment here,
        // while selected "Acao" matches a row "Filmes de Ação", whose key "filmes de acao"
        // contains "acao".
        return match.names.any { selected ->
            val selectedName = selected.trim()
            val selectedNormalized = normalizeName(selectedName)
            selectedName.isNotBlank() && selectedNormalized.isNotBlank() && (
                name.equals(selectedName, ignoreCase = true)
                    || normalized == selectedNormalized
                    || (selectedNormalized.length >= 4 && normalized.contains(selectedNormalized))
                    || (normalized.length >= 4 && selectedNormalized.contains(normalized))
                )
        }
    }
    private fun selectRemoteCategories(type: String, category: String, match: CategoryMatch): List<RemoteCategory> {
        val selectedName = parseCategorySpec(category).second
        val normalizedSelected = normalizeName(selectedName)
        val wantedIds = LinkedHashSet<String>()
        wantedIds.addAll(match.ids.filter { it.isNotBlank() })
        val selected = ArrayList<RemoteCategory>()
        val remote = fetchCategories(type)
        for (remoteCategory in remote) {
            if (wantedIds.contains(remoteCategory.id)) {
                selected.add(remoteCategory)
            }
        }
        if (normalizedSelected.isNotBlank()) {
            for (remoteCategory in remote) {
                val normalizedRemote = normalizeName(remoteCategory.name)
                val nameMatches = remoteCategory.name.equals(selectedName, ignoreCase = true)
                        || normalizedRemote == normalizedSelected
                        || (normalizedSelected.length >= 3 && normalizedRemote.contains(normalizedSelected))
                        || (normalizedRemote.length >= 3 && normalizedSelected.contains(normalizedRemote))
                if (!nameMatches) continue
                if (selected.none { it.id == remoteCategory.id }) {
                    selected.add(remoteCategory)
                }
            }
        }
        for (id in wantedIds) {
            if (selected.none { it.id == id }) {
                selected.add(RemoteCategory(id, if (selectedName.isBlank()) "Categoria" else selectedName))
            }
        }
        val seen = HashSet<String>()
        return selected.filter { seen.add(it.id) }.take(3)
    }

    /**
     * Returns 0 for an index outside the cursor's columns or for a NULL value. When getInt throws,
     * the text is trimmed and parsed instead, so " 42 " gives 42 and non-numeric text gives 0.
     */
    private fun readIntColumn(cursor: Cursor, index: Int): Int {
        if (index < 0 || index >= cursor.columnCount || cursor.isNull(index)) return 0
        return try {
            cursor.getInt(index)
        } catch (e: Exception) {
            cursor.getString(index)?.trim()?.toIntOrNull() ?: 0
        }
    }
    // Padrões de igualdade e LIKE para um id dentro de uma lista separada por vírgulas.
    private fun addNameVariants(args: MutableList<String>, name: String) {
        // The order must line up with buildCategoryIdsClause; for id 12 the values are 12, 12,%,
        // %,12,% and %,12.
        args += name
        args += "$name,%"
        args += "%,$name,%"
        args += "%,$name"
    }
    /**
     * Replaces the whole order table with items in list order. The table is created if missing,
     * and the category_id column is added for tables that lack it; the ALTER's error is swallowed
     * when the column already exists. The delete and the inserts share one transaction. Any
     * exception skips setTransactionSuccessful, so endTransaction rolls everything back and the
     * previous order remains.
     */
    private fun saveCategoryOrder(table: String, items: List<Pair<String, String>>) {
        if (items.isEmpty()) return
        val db = dbHelper.writableDatabase
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $table (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
            """.trimIndent()
        )
        try {
            db.execSQL("ALTER TABLE $table ADD COLUMN category_id TEXT DEFAULT ''")
        } catch (e: Exception) { }
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM $table")
            // posicao is the index in the input, so skipped blank names leave gaps: for A, "", B,
            // A is stored at 0 and B at 2. nome is the primary key, so a repeated name keeps its
            // last position.
            items.forEachIndexed { index, (id, name) ->
                val cleanId = id.trim()
                val cleanName = name.trim()
                if (cleanName.isNotBlank()) {
                    db.execSQL(
                        "INSERT OR REPLACE INTO $table(nome,category_id,posicao) VALUES(?,?,?)",
                        arrayOf<Any>(cleanName, cleanId, index)
                    )
                }
            }
            db.setTransactionSuccessful()
            // The in-memory lists and pages were built from the previous order, so they are
            // dropped here.
            clearAll()
        } catch (e: Exception) {
        } finally {
            db.endTransaction()
        }
    }
    /**
     * Saves a user-chosen order of names, carries each name's category id along, and rebuilds the
     * counts table, all in one transaction. Unlike saveCategoryOrder, exceptions inside the
     * transaction are not caught: endTransaction rolls back and the exception reaches the caller.
     */
    private fun saveCategoryOrderWithIds(orderTable: String, countsTable: String, contentTable: String, names: List<String>) {
        val db = dbHelper.writableDatabase
        db.execSQL("CREATE TABLE IF NOT EXISTS $orderTable (\n    nome TEXT PRIMARY KEY,\n    category_id TEXT DEFAULT '',\n    posicao INTEGER\n)")
        try {
            db.execSQL("ALTER TABLE $orderTable ADD COLUMN category_id TEXT DEFAULT ''")
        } catch (e: Exception) { }
        db.beginTransaction()
        try {
            // Ids are looked up before the DELETE below, because the second query of
            // lookupCategoryId reads this same order table, which is empty afterwards.
            val idsByName = HashMap<String, String>()
            for (raw in names) {
                val cleanName = raw.trim()
                if (cleanName.isNotBlank()) {
                    idsByName[cleanName] = lookupCategoryId(db, orderTable, countsTable, cleanName)
                }
            }
            db.execSQL("DELETE FROM $orderTable")
            names.forEachIndexed { index, raw ->
                val cleanName = raw.trim()
                if (cleanName.isNotBlank()) {
                    val cleanId = idsByName[cleanName] ?: ""
                    db.execSQL(
                        "INSERT OR REPLACE INTO $orderTable(nome,category_id,posicao) VALUES(?,?,?)",
                        arrayOf<Any>(cleanName, cleanId, index)
                    )
                }
            }
            // rebuildCategoryCounts renames content rows by id from the new order table and
            // regenerates the counts that queryCategoryCounts reads first.
            rebuildCategoryCounts(db, contentTable, orderTable, countsTable)
            db.setTransactionSuccessful()
            clearAll()
        } finally {
            db.endTransaction()
        }
    }
    /**
     * Returns the first argument that is non-blank after trimming and is not the text null in any
     * case. ("null", " Rocky ") gives "Rocky", and input with no such value gives "".
     */
    private fun firstNonEmpty(vararg values: String?): String {
        return values.asSequence().map { it?.trim().orEmpty() }.firstOrNull {
            it.isNotBlank() && it.lowercase(Locale.US) != "null"
        }.orEmpty()
    }
    /**
     * Matches the text against the category column, not titles: the text is upper-cased and
     * compared with UPPER(category) LIKE %TEXT%. Movies come first, deduplicated by normalized
     * title, with the stored logo left as is. Series follow, deduplicated by series_id or
     * title|category, with the poster (or the logo when the poster is blank) passed through
     * proxyLogo.
     */
    fun searchAll(text: String): List<Any> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<Any>()
        val pattern = "%${text.uppercase(Locale.US)}%"
        val movieNames = HashSet<String>()
        val seriesNames = HashSet<String>()
        db.rawQuery("SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE", arrayOf(pattern))
            .use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    val key = normalizeName(name)
                    if (!movieNames.contains(key)) {
                        movieNames.add(key)
                        out.add(MovieItem(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), null))
                    }
                }
            }
        db.rawQuery("""
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY serie COLLATE NOCASE
        """.trimIndent(), arrayOf(pattern)).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val logo = proxyLogo(cursor.getString(1))
                val category = cursor.getString(2).orEmpty()
                val seriesId = cursor.getString(3).orEmpty()
                val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                if (name.isBlank()) continue
                val cacheKey = seriesId.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                if (!seriesNames.contains(cacheKey)) {
                    seriesNames.add(cacheKey)
                    out.add(SeriesItem(name, logo, category, seriesId, rating))
                }
            }
        }
        return out
    }
    /**
     * Title substring search capped at 1200 rows in SQL. Deduplication by normalized title happens
     * after the cap, so fewer than 1200 can come back even when more rows match; "Rocky" and
     * "ROCKY!" count as one title.
     */
    fun searchMoviesByName(text: String): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchMoviesByTitle(appContext, text, 0, 1200)
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT name, logo, url, category\nFROM movies\nWHERE name LIKE ? COLLATE NOCASE\nORDER BY name COLLATE NOCASE\nLIMIT 1200", arrayOf("%${text.trim()}%")).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val logo = cursor.getString(1).orEmpty()
                val url = cursor.getString(2).orEmpty()
                val category = cursor.getString(3).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(MovieItem(name, proxyLogo(logo), url, category, null))
            }
        }
        return out
    }
    /**
     * Paged title search. page is an offset counted in unique rows, not a page index: with page 2
     * and limit 3, the first two unique matches are skipped and the next three are returned. limit
     * is clamped to 1..180. The key keeps the text's case, so "Rocky" and "rocky" are cached
     * apart, and the result is cached whether or not it is empty.
     */
    fun searchMovies(text: String, page: Int, limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchMoviesByTitle(appContext, text, page, limit)
        val cleanText = text.trim()
        if (cleanText.isBlank()) return emptyList()
        ensureIndexes()
        val pageNumber = page.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "search|${cacheVersionKey()}|$cleanText|$pageNumber|$safeLimit"
        readCategory(cacheKey)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var rowIndex = 0
        db.rawQuery("SELECT name, logo, url, category\nFROM movies\nWHERE name LIKE ? COLLATE NOCASE\n  AND name IS NOT NULL AND TRIM(name)<>''\n  AND url IS NOT NULL AND TRIM(url)<>''\nORDER BY name COLLATE NOCASE", arrayOf("%$cleanText%")).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val category = cursor.getString(3).orEmpty()
                // The SQL and the check above leave url non-blank, so the url is the key.
                val key = url.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                if (key.isBlank() || !seen.add(key)) continue
                if (rowIndex++ < pageNumber) continue
                out.add(MovieItem(name, proxyLogo(cursor.getString(1)), url, category, null))
                if (out.size >= safeLimit) break
            }
        }
        val result = out.toList()
        writeCategory(cacheKey, result)
        return result
    }
    /**
     * Convenience entry for page 0. Outside guest mode, getMoviesByCategory clamps the 1200 to
     * 180, so at most 180 movies come back.
     */
    fun getMoviesByCategoryDefault(category: String): List<MovieItem> = getMoviesByCategory(category, 0, 1200)
    /**
     * Category page addressed by id and name rather than by a free-form spec. The local query uses
     * buildCategoryIdFilter, so a non-blank id alone selects rows. When nothing is found, it goes
     * straight to searchMoviesRemote, without the full-table scan that getMoviesByCategory uses.
     * Offset paging and clamping work as in searchMovies, but an empty page is cached only when
     * hasFreshResults allows it.
     */
    fun getMoviesByCategoryExact(categoryId: String, categoryName: String, page: Int, limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchMovies(appContext, categoryName, page, limit)
        val cleanId = categoryId.trim()
        val cleanName = categoryName.trim()
        if (cleanId.isBlank() && cleanName.isBlank()) return emptyList()
        ensureIndexes()
        val pageNumber = page.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "category_exact|${cacheVersionKey()}|id:$cleanId|name:${normalizeName(cleanName)}|$pageNumber|$safeLimit"
        readCategory(cacheKey)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        val (filter, args) = buildCategoryIdFilter(cleanId, cleanName)
        var rowIndex = 0
        try {
            db.rawQuery("""
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE $filter AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE
            """.trimIndent(), args).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    // A row with a NULL category reports the requested name instead.
                    val category = cursor.getString(3) ?: cleanName
                    val key = url.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (rowIndex++ < pageNumber) continue
                    val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(MovieItem(name, proxyLogo(cursor.getString(1)), url, category, rating))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) { }
        if (out.isEmpty()) {
            // Rebuilds a spec for selectRemoteCategories: "id:12|name:Ação" when there is an id,
            // "name:Ação" when there is not.
            val spec = "${if (cleanId.isNotBlank()) "id:$cleanId|name:" else "name:"}$cleanName"
            val names = setOf(cleanName).filter { it.isNotBlank() }.toSet()
            val ids = setOf(cleanId).filter { it.isNotBlank() }.toSet()
            out.addAll(searchMoviesRemote(spec, pageNumber, safeLimit, CategoryMatch(names, ids)))
        }
        val result = out.toList()
        if (hasFreshResults(result, pageNumber)) writeCategory(cacheKey, result)
        return result
    }
    /**
     * Category page from a free-form selection: a name, a delimited list or an id:/name: spec.
     * Three stages run until one yields rows: the indexed SQL filter built from
     * resolveCategoryMatch, a scan of the whole movies table through matchesCategory, then the
     * server. The cache key carries both the lowercased and the normalized selection, so "Ação"
     * and "ação" share an entry while "Acao" gets its own.
     */
    fun getMoviesByCategory(categories: String, page: Int, limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchMovies(appContext, categories, page, limit)
        val rawCategory = categories.trim()
        if (rawCategory.isBlank()) return emptyList()
        ensureIndexes()
        val pageNumber = page.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "category|${cacheVersionKey()}|${rawCategory.lowercase(Locale.ROOT)}|${normalizeName(rawCategory)}|$pageNumber|$safeLimit"
        readCategory(cacheKey)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        // Resolved after the cache check because it runs a query on the counts table.
        val match = resolveCategoryMatch("movies", rawCategory)
        val (filter, args) = buildCategoryFilter(match)
        var rowIndex = 0
        try {
            db.rawQuery("""
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE $filter AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE
            """.trimIndent(), args).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    val category = cursor.getString(3).orEmpty()
                    val key = url.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (rowIndex++ < pageNumber) continue
                    val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(MovieItem(name, proxyLogo(cursor.getString(1)), url, category, rating))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) { }
        if (out.isEmpty()) {
            // The scan also sees category_ids lists and the row-level name rules, which the SQL
            // filter does not express.
            out.addAll(searchMoviesLocal(rawCategory, pageNumber, safeLimit, match))
        }
        if (out.isEmpty()) {
            out.addAll(searchMoviesRemote(rawCategory, pageNumber, safeLimit, match))
        }
        val result = out.toList()
        if (hasFreshResults(result, pageNumber)) writeCategory(cacheKey, result)
        return result
    }
    /**
     * Full-table fallback. It reads every movie with a title and url in display order and filters
     * in Kotlin through matchesCategory. The offset, dedupe and limit rules are the same as on the
     * SQL path, but the whole table is read.
     */
    private fun searchMoviesLocal(category: String, page: Int, limit: Int, match: CategoryMatch): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        val seen = HashSet<String>()
        var rowIndex = 0
        try {
            db.rawQuery("SELECT name,\n       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,\n       url,\n       category,\n       rating,\n       category_id,\n       category_ids\nFROM movies\nWHERE name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''\nORDER BY posicao ASC, name COLLATE NOCASE", null).use { cursor ->
                while (cursor.moveToNext()) {
                    if (!matchesCategory(match, cursor.getString(3), cursor.getString(5), cursor.getString(6))) continue
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    val rowCategory = cursor.getString(3).orEmpty()
                    val key = url.trim().ifBlank { normalizeName(name) + "|" + normalizeName(rowCategory) }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (rowIndex++ < page) continue
                    val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(MovieItem(name, proxyLogo(cursor.getString(1)), url, rowCategory, rating))
                    if (out.size >= limit) break
                }
            }
        } catch (e: Exception) { }
        return out
    }
    /**
     * Server fallback for movie categories. Streams are fetched for up to three selected
     * categories and share one seen-set of urls, but rowIndex restarts at zero for each category,
     * so the page offset applies inside each category's list. A missing direct_source is built as
     * host/movie/user/pass/streamId.extension, with the extension defaulting to mp4 when absent or
     * blank. Entries without a positive stream_id or a title are skipped.
     */
    private fun searchMoviesRemote(category: String, page: Int, limit: Int, match: CategoryMatch): List<MovieItem> {
        val creds = readCredentials() ?: return emptyList()
        val remoteCategories = selectRemoteCategories("movies", category, match)
        if (remoteCategories.isEmpty()) return emptyList()
        val out = ArrayList<MovieItem>(limit)
        val seen = HashSet<String>()
        for (remoteCategory in remoteCategories) {
            val streams = fetchJsonArray("get_vod_streams", mapOf("category_id" to remoteCategory.id))
            var rowIndex = 0
            for (index in 0 until streams.length()) {
                val item = streams.optJSONObject(index) ?: continue
                // stream_id is parsed from its text form first, and optInt is the second attempt
                // when that parse gives null.
                val streamId = item.optString("stream_id").trim().toIntOrNull() ?: item.optInt("stream_id", 0)
                if (streamId <= 0) continue
                val name = firstNonEmpty(item.optString("title"), item.optString("name"))
                if (name.isBlank()) continue
                var extension = "mp4"
                val rawExtension = item.optString("container_extension", "mp4").trim()
                if (rawExtension.isNotBlank()) extension = rawExtension
                var url = item.optString("direct_source").trim()
                if (url.isBlank()) {
                    url = "${creds.first}/movie/${creds.second}/${creds.third}/$streamId.$extension"
                }
                if (url.isBlank() || !seen.add(url)) continue
                if (rowIndex++ < page) continue
                // Keys handed to PosterUrlResolver.pickImageUrl, with stream_icon listed first;
                // the series version lists cover first.
                val image = PosterUrlResolver.INSTANCE.pickImageUrl(
                    appContext,
                    creds.first,
                    item,
                    listOf("stream_icon", "cover", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon")
                )
                val rating = firstNonEmpty(item.optString("rating"), item.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                // The category label is the item's own category_name or category, falling back to
                // the name of the remote category it was fetched under.
                val itemCategory = firstNonEmpty(item.optString("category_name"), item.optString("category"), remoteCategory.name)
                out.add(MovieItem(name, proxyLogo(image), url, itemCategory, rating))
                if (out.size >= limit) return out
            }
        }
        return out
    }

    /**
     * Random sample via ORDER BY RANDOM() with the given LIMIT. Titles are deduplicated after the
     * limit, so repeats shrink the list. A negative limit makes the ArrayList constructor throw,
     * and the catch turns that into an empty list.
     */
    fun getRandomMovies(limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.getMovieCards(appContext, limit)
        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()
            db.rawQuery("SELECT name, logo, url, category\nFROM movies\nORDER BY RANDOM()\nLIMIT ?", arrayOf(limit.toString())).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    val logo = cursor.getString(1).orEmpty()
                    val category = cursor.getString(3).orEmpty()
                    val key = normalizeName(name)
                    if (seen.contains(key)) continue
                    seen.add(key)
                    out.add(MovieItem(name, proxyLogo(logo), url, category, null))
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }
    /**
     * Random series sample. It uses the poster column as stored, with no logo fallback, and leaves
     * series_id empty.
     */
    fun getRandomSeries(limit: Int): List<SeriesItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()
            db.rawQuery("SELECT serie, poster, category\nFROM series\nORDER BY RANDOM()\nLIMIT ?", arrayOf(limit.toString())).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    if (name.isBlank()) continue
                    val poster = cursor.getString(1).orEmpty()
                    val category = cursor.getString(2).orEmpty()
                    val key = normalizeName(name)
                    if (seen.contains(key)) continue
                    seen.add(key)
                    out.add(SeriesItem(name, proxyLogo(poster), category, "", null))
                }
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }
    /**
     * Newest-first movie cards chosen by the server list but built from the local cache. The full
     * get_vod_streams list is downloaded, and names containing "legend" in any case are dropped.
     * Entries are sorted by the numeric added field, descending, with missing or non-numeric
     * values counted as 0. Each name is then resolved through findMovieByName and skipped when no
     * local row matches, so one local query runs per entry until limit distinct titles are found.
     */
    fun fetchRemoteMovies(limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.getPortugueseCards(appContext, limit)
        val out = ArrayList<MovieItem>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val connection = URL(XtreamUrls.buildPlayerApiUrl(host, user, pass, "get_vod_streams", emptyMap())).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 20000
            // The connection is disconnected in finally, whether or not reading succeeded.
            val json = try { BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() } } finally { connection.disconnect() }
            // A body that is not a JSON array throws here; the catch below then returns out, which
            // is still empty at this point.
            val arr = JSONArray(json)
            val entries = ArrayList<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                if (name.lowercase(Locale.US).contains("legend")) continue
                val added = obj.optString("added").trim().toLongOrNull() ?: 0L
                entries.add(Pair(added, name))
            }
            val sorted = entries.sortedWith(compareByDescending<Pair<Long, String>> { it.first })
            val seen = HashSet<String>()
            for (entry in sorted) {
                // findMovieByName matches by substring and returns its first hit, so the returned
                // title can differ from the server name; the dedupe key uses the local title.
                val movie = findMovieByName(entry.second) ?: continue
                val key = normalizeName(movie.name)
                if (!seen.contains(key)) {
                    seen.add(key)
                    out.add(movie)
                    if (out.size >= limit) return out
                }
            }
            return out
        } catch (e: Exception) { }
        return out
    }
    /**
     * Series counterpart of fetchRemoteMovies. It sorts by last_modified, else added, else 0,
     * applies no name filter, and resolves names through findSeriesByName.
     */
    fun fetchRemoteSeries(limit: Int): List<SeriesItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val out = ArrayList<SeriesItem>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val connection = URL(XtreamUrls.buildPlayerApiUrl(host, user, pass, "get_series", emptyMap())).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 20000
            val json = try { BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() } } finally { connection.disconnect() }
            val arr = JSONArray(json)
            val entries = ArrayList<Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                val modified = obj.optString("last_modified").trim().toLongOrNull()
                    ?: obj.optString("added").trim().toLongOrNull()
                    ?: 0L
                entries.add(Pair(modified, name))
            }
            val sorted = entries.sortedWith(compareByDescending<Pair<Long, String>> { it.first })
            val seen = HashSet<String>()
            for (entry in sorted) {
                val series = findSeriesByName(entry.second) ?: continue
                val key = normalizeName(series.nome)
                if (!seen.contains(key)) {
                    seen.add(key)
                    out.add(series)
                    if (out.size >= limit) return out
                }
            }
            return out
        } catch (e: Exception) { }
        return out
    }
    /**
     * Guest mode yields an empty list; otherwise this requests page 0, and getSeriesByCategory
     * clamps the limit to 180.
     */
    fun getSeriesByCategoryDefault(category: String): List<SeriesItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        return getSeriesByCategory(category, 0, 1200)
    }
    /**
     * Series version of getMoviesByCategory, with the same three stages, offset paging and key
     * shape, stored in itemLru. Rows are keyed by series_id, or by normalized title|category when
     * the id is blank.
     */
    fun getSeriesByCategory(categories: String, page: Int, limit: Int): List<SeriesItem> {
        val rawCategory = categories.trim()
        if (rawCategory.isBlank()) return emptyList()
        ensureIndexes()
        val pageNumber = page.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "category|${cacheVersionKey()}|${rawCategory.lowercase(Locale.ROOT)}|${normalizeName(rawCategory)}|$pageNumber|$safeLimit"
        readItem(cacheKey)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        val match = resolveCategoryMatch("series", rawCategory)
        val (filter, args) = buildCategoryFilter(match)
        var rowIndex = 0
        try {
            db.rawQuery("""
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE $filter AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE
            """.trimIndent(), args).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    if (name.isBlank()) continue
                    val seriesId = cursor.getString(3).orEmpty()
                    val category = cursor.getString(2).orEmpty()
                    val key = seriesId.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (rowIndex++ < pageNumber) continue
                    val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(SeriesItem(name, proxyLogo(cursor.getString(1)), category, seriesId, rating))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) { }
        if (out.isEmpty()) {
            out.addAll(searchSeriesLocal(rawCategory, pageNumber, safeLimit, match))
        }
        if (out.isEmpty()) {
            out.addAll(searchSeriesRemote(rawCategory, pageNumber, safeLimit, match))
        }
        val result = out.toList()
        if (hasFreshResults(result, pageNumber)) writeItem(cacheKey, result)
        return result
    }
    /**
     * Full-table series fallback. It filters through matchesCategory using category, category_id
     * and category_ids, and keys rows the same way as the SQL path.
     */
    private fun searchSeriesLocal(category: String, page: Int, limit: Int, match: CategoryMatch): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        var rowIndex = 0
        try {
            db.rawQuery("SELECT serie,\n       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,\n       category,\n       series_id,\n       rating,\n       category_id,\n       category_ids\nFROM series\nWHERE serie IS NOT NULL AND TRIM(serie)<>''\nORDER BY posicao ASC, serie COLLATE NOCASE", null).use { cursor ->
                while (cursor.moveToNext()) {
                    if (!matchesCategory(match, cursor.getString(2), cursor.getString(5), cursor.getString(6))) continue
                    val name = cursor.getString(0).orEmpty()
                    val seriesId = cursor.getString(3).orEmpty()
                    val rowCategory = cursor.getString(2).orEmpty()
                    val key = seriesId.trim().ifBlank { normalizeName(name) + "|" + normalizeName(rowCategory) }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (rowIndex++ < page) continue
                    val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(SeriesItem(name, proxyLogo(cursor.getString(1)), rowCategory, seriesId, rating))
                    if (out.size >= limit) break
                }
            }
        } catch (e: Exception) { }
        return out
    }
    /**
     * Server fallback for series, built like searchMoviesRemote but from get_series. Entries need
     * only a title. Without a series_id the key is the normalized title plus the remote category
     * id, so a show lacking an id that appears in two categories is kept in both.
     */
    private fun searchSeriesRemote(category: String, page: Int, limit: Int, match: CategoryMatch): List<SeriesItem> {
        val creds = readCredentials() ?: return emptyList()
        val remoteCategories = selectRemoteCategories("series", category, match)
        if (remoteCategories.isEmpty()) return emptyList()
        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        for (remoteCategory in remoteCategories) {
            val items = fetchJsonArray("get_series", mapOf("category_id" to remoteCategory.id))
            var rowIndex = 0
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val seriesId = item.optString("series_id").trim()
                val name = firstNonEmpty(item.optString("title"), item.optString("name"))
                if (name.isBlank()) continue
                val key = if (seriesId.isBlank()) normalizeName(name) + "|" + remoteCategory.id else seriesId
                if (!seen.add(key)) continue
                if (rowIndex++ < page) continue
                val image = PosterUrlResolver.INSTANCE.pickImageUrl(
                    appContext,
                    creds.first,
                    item,
                    listOf("cover", "stream_icon", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon")
                )
                val rating = firstNonEmpty(item.optString("rating"), item.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                val itemCategory = firstNonEmpty(item.optString("category_name"), item.optString("category"), remoteCategory.name)
                out.add(SeriesItem(name, proxyLogo(image), itemCategory, seriesId, rating))
                if (out.size >= limit) return out
            }
        }
        return out
    }
    /**
     * Newest hero entry by updated_at, or null when the table is empty or the query fails.
     * saveHeroCacheEntry stores missing paths as "", so either value may be empty rather than
     * null.
     */
    fun getHeroCache(): Pair<String?, String?>? {
        return try {
            dbHelper.readableDatabase.rawQuery("SELECT backdrop_path, logo_path FROM hero_cache ORDER BY updated_at DESC LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    Pair(cursor.getString(0), cursor.getString(1))
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Channel list for a live category, or every channel when the argument is blank; there is no
     * paging. Rows missing a name or url are dropped, and a blank logo is replaced by an
     * android.resource URI for DrawableIds.channelPlaceholder. The list goes into shortLru when it
     * is non-empty or no download is pending.
     */
    fun getLiveChannels(categories: String): List<ChannelItem> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchLiveChannels(appContext, categories)
        ensureIndexes()
        val rawCategory = categories.trim()
        val cacheKey = "live|${cacheVersionKey()}|${rawCategory.lowercase(Locale.ROOT)}|${normalizeName(rawCategory)}"
        readShort(cacheKey)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = mutableListOf<ChannelItem>()
        val (where, args) = if (rawCategory.isBlank()) {
            Pair("", emptyArray<String>())
        } else {
            val match = resolveCategoryMatch("live", rawCategory)
            val (filter, filterArgs) = buildCategoryFilter(match)
            Pair("WHERE $filter", filterArgs)
        }
        val sql = """
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            $where
            ORDER BY posicao ASC, name COLLATE NOCASE
            """.trimIndent()
        db.rawQuery(sql, if (args.isEmpty()) null else args).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty().trim()
                val logo = cursor.getString(1).orEmpty().trim().ifBlank { "android.resource://${appContext.packageName}/${DrawableIds.channelPlaceholder}" }
                val url = cursor.getString(2).orEmpty().trim()
                val epg = cursor.getString(3).orEmpty()
                if (name.isNotBlank() && url.isNotBlank()) {
                    out.add(newLiveChannel(name, logo, url, epg, cursor.getString(4).orEmpty(), readIntColumn(cursor, 5)))
                }
            }
        }
        val result = out.toList()
        if (result.isNotEmpty() || !isDownloadPending()) writeShort(cacheKey, result)
        return result
    }
    /**
     * Runs one LIKE query per requested name, each taking the first row SQLite produces, since
     * there is no ORDER BY. Requested names are not trimmed. Duplicates by normalized channel name
     * are dropped, and logos are returned as stored, without the placeholder getLiveChannels
     * applies.
     */
    fun liveByNames(names: List<String>): List<ChannelItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<ChannelItem>()
        val seen = HashSet<String>()
        for (raw in names) {
            db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%$raw%")).use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (name.isNotBlank() && url.isNotBlank()) {
                        val key = normalizeName(name)
                        if (seen.add(key)) {
                            out.add(newLiveChannel(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), cursor.getString(4).orEmpty(), readIntColumn(cursor, 5)))
                        }
                    }
                }
            }
        }
        return out
    }
    /**
     * Returns the cached list when it is non-empty. Otherwise it rebuilds the list from
     * live_category_counts or the live table and stores it, even when the result is empty.
     */
    fun getLiveCategoriesCached(): List<CatalogCategory> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.getLiveCategories(appContext)
        val cached = liveCategories
        if (cached != null && cached.isNotEmpty()) return cached
        return queryCategoryCounts("live_category_counts", "live", "name", true).also { liveCategories = it }
    }
    fun getLiveCategoryNames(): List<String> = getLiveCategoriesCached().map { it.name }
    /**
     * Fetches live category names from the server, keeping first occurrences in server order.
     * Unlike the movie and series versions, it saves nothing locally. getJSONObject throws on a
     * non-object entry, and the catch then returns the names collected so far.
     */
    fun fetchLiveCategoriesRemote(): List<String> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val out = mutableListOf<String>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(XtreamUrls.buildPlayerApiUrl(host, user, pass, "get_live_categories", emptyMap()))
            val connection = (url.openConnection() as HttpURLConnection).apply { requestMethod = "GET"; connectTimeout = 7000; readTimeout = 9000 }
            val json = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val name = arr.getJSONObject(i).optString("category_name").trim()
                if (name.isNotBlank() && name !in out) out.add(name)
            }
        } catch (e: Exception) { }
        return out
    }
    fun getMovieCategoriesCached(): List<CatalogCategory> {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.getMovieCategories(appContext)
        val cached = movieCategories
        if (cached != null && cached.isNotEmpty()) return cached
        return queryCategoryCounts("movie_category_counts", "movies", "name", true).also { movieCategories = it }
    }
    fun getMovieCategoryNames(): List<String> = getMovieCategoriesCached().map { it.name }
    /**
     * Fetches movie categories. When any arrive, it replaces movie_categories_order with them in
     * server order through saveCategoryOrder, which also clears the in-memory caches. Entries with
     * a blank id are still saved with id "". A duplicate name appears twice in the returned list
     * but only once in the table.
     */
    fun fetchMovieCategoriesRemote(): List<String> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val out = mutableListOf<String>()
        val payload = mutableListOf<Pair<String, String>>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(XtreamUrls.buildPlayerApiUrl(host, user, pass, "get_vod_categories", emptyMap()))
            // Timeouts are the same as for the live category fetch.
            val connection = (url.openConnection() as HttpURLConnection).apply { requestMethod = "GET"; connectTimeout = 7000; readTimeout = 9000 }
            val json = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                if (name.isNotBlank()) {
                    out.add(name)
                    payload.add(id to name)
                }
            }
            if (payload.isNotEmpty()) saveCategoryOrder("movie_categories_order", payload)
        } catch (e: Exception) { }
        return out
    }
    fun getSeriesCategoryNames(): List<String> = getSeriesCategoriesCached().map { it.name }
    /**
     * Series counterpart of fetchMovieCategoriesRemote, writing series_categories_order.
     */
    fun fetchSeriesCategoriesRemote(): List<String> {
        val out = mutableListOf<String>()
        val payload = mutableListOf<Pair<String, String>>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(XtreamUrls.buildPlayerApiUrl(host, user, pass, "get_series_categories", emptyMap()))
            val connection = (url.openConnection() as HttpURLConnection).apply { requestMethod = "GET"; connectTimeout = 7000; readTimeout = 9000 }
            val json = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("category_id").trim()
                val name = obj.optString("category_name").trim()
                if (name.isNotBlank()) {
                    out.add(name)
                    payload.add(id to name)
                }
            }
            if (payload.isNotEmpty()) saveCategoryOrder("series_categories_order", payload)
        } catch (e: Exception) { }
        return out
    }
    /**
     * The series list reads titles from the serie column and, unlike the live and movie lists,
     * does not require a url.
     */
    fun getSeriesCategoriesCached(): List<CatalogCategory> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        return seriesCategories?.takeIf { it.isNotEmpty() }
            ?: queryCategoryCounts("series_category_counts", "series", "serie", false).also { seriesCategories = it }
    }
    /**
     * The three save*CategoryOrder methods differ only in the tables they pass to
     * saveCategoryOrderWithIds.
     */
    fun saveLiveCategoryOrder(names: List<String>) {
        saveCategoryOrderWithIds("live_categories_order", "live_category_counts", "live", names)
    }
    fun saveMovieCategoryOrder(names: List<String>) {
        saveCategoryOrderWithIds("movie_categories_order", "movie_category_counts", "movies", names)
    }
    fun saveSeriesCategoryOrder(names: List<String>) {
        saveCategoryOrderWithIds("series_categories_order", "series_category_counts", "series", names)
    }
    /**
     * Stores a hero entry stamped with the current time in milliseconds, which getHeroCache and
     * findHeroCache sort by. Null paths are stored as "", and errors are swallowed.
     */
    fun saveHeroCacheEntry(title: String, backdropPath: String?, logoPath: String?) {
        try {
            dbHelper.writableDatabase.insertWithOnConflict(
                "hero_cache",
                null,
                ContentValues().apply {
                    put("title", title)
                    put("backdrop_path", backdropPath.orEmpty())
                    put("logo_path", logoPath.orEmpty())
                    put("updated_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) { }
    }
    /**
     * For series, the url argument is also compared with the nome column, so a series entry can be
     * removed by its name. The local delete stays in effect if the RulesSyncManager call that
     * follows fails; that failure is swallowed.
     */
    fun removeContinueWatching(tipo: String, url: String) {
        val db = dbHelper.writableDatabase
        if (tipo.equals("series", ignoreCase = true)) {
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND (url=? OR nome=?)", arrayOf(tipo, url, url))
        } else {
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND url=?", arrayOf(tipo, url))
        }
        try {
            RulesSyncManager.INSTANCE.onSyncError(appContext, tipo, url)
        } catch (e: Exception) { }
    }
    /**
     * Finds a live channel for an event's viewing text in three passes. For "Aonde assistir:
     * SporTV 2, Premiere", the prefix is removed, and the whole text plus each part split on , • |
     * / ; goes through addSearchVariants, yielding SporTV 2, SporTV, Premiere and more. Exact
     * uppercase hits in the alias table then add further spellings. Each candidate is tried with
     * findLiveChannel and then searchLiveChannelByName, and the last pass compares channels by
     * normalizeKey.
     */
    fun findChannelForEvent(channels: String): ChannelItem? {
        val cleanText = channels.replace("Aonde assistir:", "", ignoreCase = true).trim()
        if (cleanText.isBlank()) return null
        val searchNames = LinkedHashSet<String>()
        addSearchVariants(searchNames, cleanText)
        for (part in cleanText.split(",", "•", "|", "/", ";")) {
            addSearchVariants(searchNames, part)
        }
        val aliases = mapOf(
            "PRIME VIDEO" to listOf("PRIME VIDEO", "PRIME", "AMAZON PRIME", "AMAZON PRIME VIDEO"),
            "CAZÉTV" to listOf("CAZÉTV", "CAZE TV", "CAZETV", "CAZÉ TV"),
            "SPORTV" to listOf("SPORTV", "SporTV"),
            "GLOBO" to listOf("GLOBO", "TV GLOBO"),
            "SBT" to listOf("SBT"),
            "NSPORTS" to listOf("NSPORTS", "N SPORTS")
        )
        // Iterates over a copy because addSearchVariants adds to searchNames, and changing a
        // LinkedHashSet while iterating over it throws ConcurrentModificationException. Lookups
        // use the exact uppercase text, so SporTV hits the SPORTV entry but "SporTV 2" does not.
        for (variant in searchNames.toList()) {
            aliases[variant.uppercase(Locale.US)]?.forEach { alias ->
                addSearchVariants(searchNames, alias)
            }
        }
        // Candidates are tried in insertion order, so spellings taken from the original text come
        // before alias spellings.
        for (name in searchNames) {
            findLiveChannel(name)?.let { return it }
            searchLiveChannelByName(name)?.let { return it }
        }
        // Last pass over every live row in name order, comparing normalizeKey values by equality
        // or containment in either direction; the first row that fits any key wins. The key
        // sportv, for instance, matches a row named "SporTV 2 HD", whose key is sportv2hd.
        val keys = searchNames.map { normalizeKey(it) }.filter { it.isNotBlank() }.distinct()
        dbHelper.readableDatabase.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live ORDER BY name COLLATE NOCASE", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val rowKey = normalizeKey(name)
                if (rowKey.isBlank()) continue
                for (key in keys) {
                    if (rowKey == key || rowKey.contains(key) || key.contains(rowKey)) {
                        return newLiveChannel(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), cursor.getString(4).orEmpty(), readIntColumn(cursor, 5))
                    }
                }
            }
        }
        return null
    }
    /**
     * Tries an exact case-insensitive name first, then the shortest name containing the text. For
     * "Globo" with no exact row, "Globo News" wins over "Globo News HD".
     */
    fun findLiveChannel(name: String): ChannelItem? {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchLiveChannelsByTitle(appContext, name).firstOrNull()
        val cleanName = name.trim()
        if (cleanName.isBlank()) return null
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name = ? COLLATE NOCASE LIMIT 1", arrayOf(cleanName)).use { cursor ->
            if (cursor.moveToFirst()) return channelFromRow(cursor)
        }
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE ORDER BY LENGTH(name) ASC LIMIT 1", arrayOf("%$cleanName%")).use { cursor ->
            if (cursor.moveToFirst()) return channelFromRow(cursor)
        }
        return null
    }
    /**
     * Maps the six-column select shared by the live queries (name, logo, url, epg, category,
     * stream_id) to a ChannelItem, taking values as stored, blanks included.
     */
    private fun channelFromRow(cursor: Cursor): ChannelItem {
        return newLiveChannel(
            cursor.getString(0).orEmpty(),
            cursor.getString(1).orEmpty(),
            cursor.getString(2).orEmpty(),
            cursor.getString(3).orEmpty(),
            cursor.getString(4).orEmpty(),
            readIntColumn(cursor, 5)
        )
    }
    /**
     * Looks up the trimmed url by exact match, with no fuzzy fallback.
     */
    fun findLiveByUrl(url: String): ChannelItem? {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.findLiveChannel(appContext, url)
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return null
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE url = ? LIMIT 1", arrayOf(cleanUrl)).use { cursor ->
            if (cursor.moveToFirst()) return channelFromRow(cursor)
        }
        return null
    }
    /**
     * Returns the first row whose title contains the text, in whatever order SQLite yields. If
     * that row lacks a title or url, the method returns null rather than trying the next row. A
     * blank argument becomes %% and matches any row.
     */
    fun findMovieByName(name: String): MovieItem? {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.findMovieCard(appContext, name)
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, category FROM movies WHERE name LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%${name.trim()}%")).use { cursor ->
            if (cursor.moveToFirst()) {
                val title = cursor.getString(0)
                val logo = cursor.getString(1)
                val url = cursor.getString(2)
                val category = cursor.getString(3)
                if (title.isNullOrBlank() || url.isNullOrBlank()) return null
                return MovieItem(title, proxyLogo(logo.orEmpty()), url, category.orEmpty(), null)
            }
        }
        return null
    }
    /**
     * Uses a plain = comparison with no COLLATE NOCASE in the query and no trimming. It returns ""
     * when no row matches, and otherwise the raw poster value, which may itself be empty.
     */
    fun findMoviePoster(name: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT poster FROM movies WHERE name=? LIMIT 1", arrayOf(name)).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0).orEmpty()
            }
        }
        return ""
    }
    /**
     * Series counterpart of findMovieByName: first substring hit, poster taken without the logo
     * fallback, and series_id left empty.
     */
    fun findSeriesByName(name: String): SeriesItem? {
        if (GuestAccess.isGuestMode(appContext)) return null
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT serie, poster, category FROM series WHERE serie LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%${name.trim()}%")).use { cursor ->
            if (cursor.moveToFirst()) {
                val title = cursor.getString(0)
                val poster = cursor.getString(1)
                val category = cursor.getString(2)
                if (title.isNullOrBlank()) return null
                return SeriesItem(title, proxyLogo(poster.orEmpty()), category.orEmpty(), "", null)
            }
        }
        return null
    }
    /**
     * Resolves a series name to an id in three passes: exact title; then any title containing the
     * name that has a non-blank id; then up to 5000 rows with ids, compared by normalizeName
     * containment in either direction. The last pass means a target of "Lost in Space" can return
     * the id of a series titled "Lost". "" means nothing was found.
     */
    fun findSeriesId(name: String): String {
        val db = dbHelper.readableDatabase
        val cleanName = name.trim()
        if (cleanName.isBlank()) return ""
        db.rawQuery("SELECT series_id FROM series WHERE serie=? LIMIT 1", arrayOf(cleanName)).use { cursor ->
            if (cursor.moveToFirst()) {
                val value = cursor.getString(0).orEmpty()
                if (value.isNotBlank()) return value
            }
        }
        db.rawQuery("SELECT series_id FROM series WHERE serie LIKE ? COLLATE NOCASE AND series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 1", arrayOf("%$cleanName%")).use { cursor ->
            if (cursor.moveToFirst()) {
                val value = cursor.getString(0).orEmpty()
                if (value.isNotBlank()) return value
            }
        }
        val normalizedTarget = normalizeName(cleanName)
        if (normalizedTarget.isBlank()) return ""
        db.rawQuery("SELECT series_id, serie FROM series WHERE series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 5000", null).use { cursor ->
            while (cursor.moveToNext()) {
                val value = cursor.getString(0).orEmpty()
                val row = normalizeName(cursor.getString(1).orEmpty())
                if (row.isNotBlank() && (row == normalizedTarget || row.contains(normalizedTarget) || normalizedTarget.contains(row))) {
                    return value
                }
            }
        }
        return ""
    }
    fun findSeriesPoster(name: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(name)).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0).orEmpty()
            }
        }
        return ""
    }
    /**
     * True while download_running is set, while a download or indexing phase is recorded, or until
     * cache_pronto becomes true. With no flags saved at all it returns true, because cache_pronto
     * defaults to false.
     */
    private fun isDownloadPending(): Boolean {
        val status = prefs.getString("download_phase", "") ?: ""
        val running = prefs.getBoolean("download_running", false)
        val ready = prefs.getBoolean("cache_pronto", false)
        return running || !ready || status in setOf("download_live", "download_vod", "download_series", "index", "index_live", "index_movies", "index_series")
    }
    /**
     * Before the lookup, ensureEpisodesTable opens the writable database and runs its CREATE
     * statements on every call. Season and episode are bound as text.
     */
    fun isEpisodeWatched(seriesName: String, season: Int, episode: Int): Boolean {
        ensureEpisodesTable()
        dbHelper.readableDatabase.rawQuery(
            "SELECT 1 FROM episodes_watched WHERE serie=? AND season=? AND episode=? LIMIT 1",
            arrayOf(seriesName, season.toString(), episode.toString())
        ).use { c -> return c.moveToFirst() }
    }

    /**
     * Exact-category series overload, shaped like getMoviesByCategoryExact: an id-first filter,
     * then straight to the server, with caching governed by hasFreshResults. Its keys share the
     * movie version's format but live in itemLru.
     */
    fun getSeriesByCategory(categoryId: String, categoryName: String, page: Int, limit: Int): List<SeriesItem> {
        val cleanId = categoryId.trim()
        val cleanName = categoryName.trim()
        if (cleanId.isBlank() && cleanName.isBlank()) return emptyList()
        ensureIndexes()
        val pageNumber = page.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "category_exact|${cacheVersionKey()}|id:$cleanId|name:${normalizeName(cleanName)}|$pageNumber|$safeLimit"
        readItem(cacheKey)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        val (filter, args) = buildCategoryIdFilter(cleanId, cleanName)
        var rowIndex = 0
        try {
            db.rawQuery("""
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE $filter AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE
            """.trimIndent(), args).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    if (name.isBlank()) continue
                    val seriesId = cursor.getString(3).orEmpty()
                    // A NULL category falls back to the requested name.
                    val category = cursor.getString(2) ?: cleanName
                    val key = seriesId.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (rowIndex++ < pageNumber) continue
                    val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                    out.add(SeriesItem(name, proxyLogo(cursor.getString(1)), category, seriesId, rating))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (e: Exception) { }

        if (out.isEmpty()) {
            val spec = "${if (cleanId.isNotBlank()) "id:$cleanId|name:" else "name:"}$cleanName"
            val names = setOf(cleanName).filter { it.isNotBlank() }.toSet()
            val ids = setOf(cleanId).filter { it.isNotBlank() }.toSet()
            out.addAll(searchSeriesRemote(spec, pageNumber, safeLimit, CategoryMatch(names, ids)))
        }
        val result = out.toList()
        if (hasFreshResults(result, pageNumber)) writeItem(cacheKey, result)
        return result
    }

    /**
     * Flips the favorite state for the (type, url) pair and returns the new state: false after
     * removing, true after adding. The delete removes every row with that pair, so duplicates from
     * earlier inserts go as well.
     */
    fun toggleFavorite(type: String, name: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase
        val exists = db.rawQuery("SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url)).use { it.moveToFirst() }
        if (exists) {
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(type, url))
            return false
        }
        db.insert("favorites", null, ContentValues().apply {
            put("tipo", type)
            put("nome", name)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("criado_em", System.currentTimeMillis())
        })
        return true
    }
    /**
     * Checks the same (tipo, url) pair that toggleFavorite uses.
     */
    fun isFavorite(type: String, url: String): Boolean {
        return dbHelper.readableDatabase.rawQuery("SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(type, url)).use { it.moveToFirst() }
    }
    /**
     * Live favorites enriched from the live table by url. The favorite's own logo wins unless it
     * is empty, epg and stream_id come from the live row, and the live category is preferred over
     * the saved one. A favorite whose channel is gone still appears, with empty epg and stream_id
     * 0. Results are ordered by name and deduplicated by normalized name, which also removes
     * copies the join produces when several live rows share a url.
     */
    fun getFavoriteLive(): List<ChannelItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<ChannelItem>()
        val seen = HashSet<String>()
        db.rawQuery("""
            SELECT
                f.nome,
                COALESCE(NULLIF(f.logo, ''), l.logo, '') AS logo,
                f.url,
                COALESCE(l.epg, '') AS epg,
                COALESCE(NULLIF(l.category, ''), f.category, '') AS category,
                COALESCE(l.stream_id, 0) AS stream_id
            FROM favorites f
            LEFT JOIN live l ON l.url = f.url
            WHERE f.tipo='live'
            ORDER BY f.nome COLLATE NOCASE
        """.trimIndent(), null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(newLiveChannel(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), cursor.getString(4).orEmpty(), readIntColumn(cursor, 5)))
            }
        }
        return out
    }
    /**
     * Movie favorites, newest first by criado_em; among same-named entries, the newest is kept.
     */
    fun getFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, url, category FROM favorites WHERE tipo='movie' ORDER BY criado_em DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(MovieItem(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), null))
            }
        }
        return out
    }
    /**
     * UNIQUE(serie, season, episode) lets the CONFLICT_REPLACE in markEpisodeWatched refresh
     * watched_at instead of adding a second row.
     */
    private fun ensureEpisodesTable() {
        val db = dbHelper.writableDatabase
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS episodes_watched (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                serie TEXT NOT NULL,
                season INTEGER NOT NULL,
                episode INTEGER NOT NULL,
                watched_at INTEGER NOT NULL DEFAULT 0,
                UNIQUE(serie, season, episode)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)")
    }
    fun markEpisodeWatched(seriesName: String, season: Int, episode: Int) {
        ensureEpisodesTable()
        val db = dbHelper.writableDatabase
        db.insertWithOnConflict("episodes_watched", null, ContentValues().apply {
            put("serie", seriesName)
            put("season", season)
            put("episode", episode)
            put("watched_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    /**
     * Series favorites ordered by name. Blank names are not skipped, so at most one blank-named
     * entry is returned, since its key is "".
     */
    fun getFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, category FROM favorites WHERE tipo='series' ORDER BY nome COLLATE NOCASE", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val key = normalizeName(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(name, cursor.getString(1).orEmpty(), cursor.getString(2).orEmpty(), "", null))
            }
        }
        return out
    }
    /**
     * Writes the local row first, then, unless syncOnline is false, reports it to
     * RulesSyncManager.INSTANCE.onSyncResult. A failing report is swallowed and leaves the local
     * write in place. Whether an existing row is replaced depends on the constraints of the
     * continue_watching table.
     */
    fun saveContinueWatching(type: String, name: String, logo: String, url: String, category: String, position: Long, syncOnline: Boolean = true) {
        val db = dbHelper.writableDatabase
        db.insertWithOnConflict("continue_watching", null, ContentValues().apply {
            put("tipo", type)
            put("nome", name)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("position", position)
            put("last_watched", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        if (syncOnline) {
            try {
                RulesSyncManager.INSTANCE.onSyncResult(appContext, type, name, logo, url, category, position, 0L, "", "", "", 0, 0)
            } catch (e: Exception) { }
        }
    }
    /**
     * Most recent first, and the first row per normalized title is kept, so the latest watch of
     * each title wins.
     */
    fun getContinueWatchingMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, url, category\nFROM continue_watching\nWHERE tipo='movie'\nORDER BY last_watched DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(MovieItem(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), null))
            }
        }
        return out
    }
    /**
     * Series counterpart of getContinueWatchingMovies, which needs only a non-blank name per row.
     */
    fun getContinueWatchingSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, category\nFROM continue_watching\nWHERE tipo='series'\nORDER BY last_watched DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                if (name.isBlank()) continue
                val key = normalizeName(name)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(name, cursor.getString(1).orEmpty(), cursor.getString(2).orEmpty(), "", null))
            }
        }
        return out
    }
    /**
     * Episodes of one series matched by exact name, in season then episode order, with blank-url
     * rows left out.
     */
    fun getEpisodes(seriesName: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<EpisodeItem>()
        db.rawQuery("SELECT season, episode, url, logo, title\nFROM episodes\nWHERE serie=?\nORDER BY season ASC, episode ASC", arrayOf(seriesName)).use { cursor ->
            while (cursor.moveToNext()) {
                val season = cursor.getInt(0)
                val episode = cursor.getInt(1)
                val url = cursor.getString(2).orEmpty()
                val logo = cursor.getString(3).orEmpty()
                if (url.isBlank()) continue
                out.add(EpisodeItem(season, episode, url, logo, ""))
            }
        }
        return out
    }
    /**
     * Paged series title search with the offset paging and 1..180 clamp of searchMovies; the
     * result goes into itemLru whether or not it is empty.
     */
    fun searchSeries(text: String, page: Int, limit: Int): List<SeriesItem> {
        val cleanText = text.trim()
        if (cleanText.isBlank()) return emptyList()
        ensureIndexes()
        val pageNumber = page.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val cacheKey = "search|${cacheVersionKey()}|$cleanText|$pageNumber|$safeLimit"
        readItem(cacheKey)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var rowIndex = 0
        db.rawQuery("""
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE serie LIKE ? COLLATE NOCASE
              AND serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY serie COLLATE NOCASE
        """.trimIndent(), arrayOf("%$cleanText%")).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                if (name.isBlank()) continue
                val seriesId = cursor.getString(3).orEmpty()
                val category = cursor.getString(2).orEmpty()
                val key = seriesId.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                if (key.isBlank() || !seen.add(key)) continue
                if (rowIndex++ < pageNumber) continue
                val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                out.add(SeriesItem(name, proxyLogo(cursor.getString(1)), category, seriesId, rating))
                if (out.size >= safeLimit) break
            }
        }
        val result = out.toList()
        writeItem(cacheKey, result)
        return result
    }
    /**
     * Unpaged series title search capped at 1200 SQL rows, deduplicated by series_id or by
     * normalized title|category.
     */
    fun searchSeriesByName(text: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery("""
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE serie LIKE ? COLLATE NOCASE
              AND serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY serie COLLATE NOCASE
            LIMIT 1200
        """.trimIndent(), arrayOf("%${text.trim()}%")).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val logo = proxyLogo(cursor.getString(1))
                val category = cursor.getString(2).orEmpty()
                val seriesId = cursor.getString(3).orEmpty()
                val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                if (name.isBlank()) continue
                val key = seriesId.trim().ifBlank { normalizeName(name) + "|" + normalizeName(category) }
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(name, logo, category, seriesId, rating))
            }
        }
        return out
    }
    /**
     * Takes the first LIKE match with no ordering, unlike findLiveChannel, which tries an exact
     * name first and then the shortest match.
     */
    fun searchLiveChannelByName(name: String): ChannelItem? {
        if (GuestAccess.isGuestMode(appContext)) return PlaylistRepository.searchLiveChannelsByTitle(appContext, name).firstOrNull()
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%${name.trim()}%")).use { cursor ->
            return if (cursor.moveToFirst()) channelFromRow(cursor) else null
        }
    }
    /**
     * Newest hero entry whose title equals the text or contains it, or null on no match or error.
     * A blank title becomes %%, which matches every row, so the newest entry overall is returned.
     */
    fun findHeroCache(title: String): Pair<String?, String?>? {
        return try {
            val db = dbHelper.readableDatabase
            val clean = title.trim()
            db.rawQuery("SELECT backdrop_path, logo_path\nFROM hero_cache\nWHERE title = ? OR title LIKE ? COLLATE NOCASE\nORDER BY updated_at DESC\nLIMIT 1", arrayOf(clean, "%$clean%")).use { cursor ->
                if (cursor.moveToFirst()) {
                    Pair(cursor.getString(0), cursor.getString(1))
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}

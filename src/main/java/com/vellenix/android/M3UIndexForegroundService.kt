package com.vellenix.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.IBinder
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Second half of the catalog load. M3UCacheService starts it once the JSON files of a server
 * namespace are on disk (at 85 %). The files are copied into the live, movies and series tables of
 * iptv_cache.db together with their category order and count tables, and the cache is then marked
 * ready for SplashActivity. A run whose server generation is no longer the stored one is dropped
 * without writing anything more.
 */
class M3UIndexForegroundService : Service() {

    private class StaleGenerationException : RuntimeException()

    /**
     * One categories file: names by id, and the file position of each id and name.
     */
    private class CategoryOrder(
        val entries: List<Pair<String, String>>,
        val namesById: Map<String, String>,
        val positions: Map<String, Int>
    )

    /**
     * One counts row: the first category id seen for the name, the row count and the position.
     */
    private class CategoryCount(val categoryId: String, var total: Int, val posicao: Int)

    /**
     * Runs one start after the other, so a newer generation never indexes next to an older one.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var stopped = false
    @Volatile private var latestStartId = 0
    @Volatile private var lastStampAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        showForegroundProgress(85, "index")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each startForegroundService call needs its own startForeground, also for queued starts.
        ensureChannel()
        showForegroundProgress(85, "index")
        latestStartId = startId
        // A copy keeps the extras as they were when this start arrived.
        val request = if (intent != null) Intent(intent) else null
        try {
            executor.execute {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                } catch (ignored: Throwable) {
                }
                try {
                    runIndex(request)
                } finally {
                    // Only the last start removes the notice; stopSelfResult keeps the service
                    // alive while a later start is still queued.
                    if (startId == latestStartId) stopForegroundNotice()
                    stopSelfResult(startId)
                }
            }
        } catch (e: Throwable) {
            // The executor is already shut down: the service is being destroyed.
            stopSelfResult(startId)
        }
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        // MultiServerManager stops the service on a server switch; the running table rolls back.
        stopped = true
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun runIndex(intent: Intent?) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val generation = intent?.getLongExtra("server_generation", prefs.getLong("server_generation", 0L))
            ?: prefs.getLong("server_generation", 0L)
        val namespace = intent?.getStringExtra("server_namespace")?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }
            ?: prefs.getString("active_server_namespace", "default").orEmpty().ifBlank { "default" }
        if (stopped || !isCurrentGeneration(prefs, generation)) return

        // M3UCacheService saved the host that answered, so built stream URLs use it.
        val host = prefs.getString("host", "").orEmpty().trim()
        val user = prefs.getString("user", "").orEmpty().trim()
        val pass = prefs.getString("pass", "").orEmpty().trim()
        try {
            val db = CacheDatabase(this).writableDatabase

            publishProgress(prefs, generation, 87, "index_live")
            val liveCount = indexTable(
                db, prefs, generation, namespace,
                "live_streams.json", "live_categories.json",
                "live", "live_categories_order", "live_category_counts"
            ) { item, category, categoryId, position -> liveRow(item, category, categoryId, position, host, user, pass) }

            publishProgress(prefs, generation, 91, "index_movies")
            val movieCount = indexTable(
                db, prefs, generation, namespace,
                "vod_streams.json", "vod_categories.json",
                "movies", "movie_categories_order", "movie_category_counts"
            ) { item, category, categoryId, position -> movieRow(item, category, categoryId, position, host, user, pass) }

            publishProgress(prefs, generation, 95, "index_series")
            val seriesCount = indexTable(
                db, prefs, generation, namespace,
                "series.json", "series_categories.json",
                "series", "series_categories_order", "series_category_counts"
            ) { item, category, categoryId, position -> seriesRow(item, category, categoryId, position, host) }

            checkGeneration(prefs, generation)
            // The repository's category lists and pages are shared in memory; they now belong to the
            // old rows.
            CatalogRepository.clearAll()
            if (liveCount <= 0 && movieCount <= 0 && seriesCount <= 0) {
                markFailed(prefs, generation, "O servidor não retornou canais, filmes ou séries")
                return
            }
            markDone(prefs, generation)
        } catch (ignored: StaleGenerationException) {
            // A newer server generation took over, or the service was stopped.
        } catch (t: OutOfMemoryError) {
            Log.e("M3UIndexService", "Memória insuficiente ao indexar catálogo", t)
            markFailed(prefs, generation, "Memória insuficiente ao preparar catálogo")
        } catch (t: Throwable) {
            Log.e("M3UIndexService", "Erro ao indexar catálogo", t)
            markFailed(prefs, generation, "Erro ao preparar catálogo")
        }
    }

    /**
     * Replaces the content of one table, its order table and its counts table in one transaction,
     * so readers see either the old catalog or the new one. A missing streams file empties the
     * table: the rows would belong to another catalog. Returns the number of rows written.
     */
    private fun indexTable(
        db: SQLiteDatabase,
        prefs: SharedPreferences,
        generation: Long,
        namespace: String,
        streamsFile: String,
        categoriesFile: String,
        table: String,
        orderTable: String,
        countsTable: String,
        buildRow: (JSONObject, String, String, Int) -> ContentValues?
    ): Int {
        val order = readCategories(CacheStorage.INSTANCE.getFile(this, categoriesFile, namespace))
        val source = CacheStorage.INSTANCE.getFile(this, streamsFile, namespace)
        val counts = LinkedHashMap<String, CategoryCount>()
        var written = 0
        var position = 0
        db.beginTransaction()
        try {
            db.delete(table, null, null)
            if (source.exists() && source.length() > 0L) {
                forEachJsonObject(source) { item ->
                    // Every 500 items the run checks it is still wanted and refreshes the progress
                    // stamp, so SplashActivity and M3UCacheService do not see a stalled load.
                    if (position % 500 == 0) {
                        checkGeneration(prefs, generation)
                        stampProgress(prefs, generation)
                    }
                    val categoryId = firstNonBlank(stringValue(item.opt("category_id")), stringValue(item.opt("categoryId")))
                    // The categories file names the id; the item's own name and "Outros" (as in
                    // the M3U fallback) come after it.
                    val category = firstNonBlank(
                        order.namesById[categoryId],
                        stringValue(item.opt("category_name")),
                        stringValue(item.opt("category"))
                    ).ifBlank { "Outros" }
                    val values = buildRow(item, category, categoryId, position)
                    position++
                    if (values != null && db.insert(table, null, values) != -1L) {
                        written++
                        val count = counts[category]
                        if (count == null) {
                            // Categories the file does not list go after the listed ones, in the
                            // order they first appear.
                            val posicao = order.positions[categoryId] ?: order.positions[category] ?: (order.entries.size + counts.size)
                            counts[category] = CategoryCount(categoryId, 1, posicao)
                        } else {
                            count.total++
                        }
                    }
                }
            }

            db.delete(orderTable, null, null)
            order.entries.forEachIndexed { index, (id, name) ->
                val values = ContentValues()
                values.put("nome", name)
                values.put("category_id", id)
                values.put("posicao", index)
                db.insertWithOnConflict(orderTable, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            db.delete(countsTable, null, null)
            for ((category, count) in counts) {
                val values = ContentValues()
                values.put("category", category)
                values.put("category_id", count.categoryId)
                values.put("total", count.total)
                values.put("posicao", count.posicao)
                db.insertWithOnConflict(countsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            checkGeneration(prefs, generation)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return written
    }

    /**
     * Live URLs use direct_source when the server gives one, otherwise the Xtream path
     * host/live/user/pass/id.ts.
     */
    private fun liveRow(item: JSONObject, category: String, categoryId: String, position: Int, host: String, user: String, pass: String): ContentValues? {
        val name = firstNonBlank(stringValue(item.opt("name")), stringValue(item.opt("title")))
        if (name.isBlank()) return null
        val streamId = intValue(item.opt("stream_id"))
        val directSource = stringValue(item.opt("direct_source"))
        val url = directSource.ifBlank {
            if (streamId > 0) XtreamUrls.buildStreamUrl(host, user, pass, "live", streamId.toString(), "ts") else ""
        }
        if (url.isBlank()) return null
        val epgChannelId = stringValue(item.opt("epg_channel_id"))
        val values = ContentValues()
        values.put("name", name)
        values.put("logo", PosterUrlResolver.INSTANCE.pickImageUrl(this, host, item, listOf("stream_icon", "logo", "icon")))
        values.put("url", url)
        values.put("category", category)
        values.put("epg", epgChannelId)
        values.put("stream_id", streamId)
        values.put("category_id", categoryId)
        values.put("category_ids", categoryIds(item))
        values.put("epg_channel_id", epgChannelId)
        values.put("direct_source", directSource)
        values.put("posicao", position)
        return values
    }

    /**
     * Same rules as CatalogRepository's remote movie rows: title before name, direct_source before
     * host/movie/user/pass/id.ext, and mp4 when the extension is blank.
     */
    private fun movieRow(item: JSONObject, category: String, categoryId: String, position: Int, host: String, user: String, pass: String): ContentValues? {
        val name = firstNonBlank(stringValue(item.opt("title")), stringValue(item.opt("name")))
        if (name.isBlank()) return null
        val streamId = intValue(item.opt("stream_id"))
        val extension = stringValue(item.opt("container_extension")).ifBlank { "mp4" }
        val directSource = stringValue(item.opt("direct_source"))
        val url = directSource.ifBlank {
            if (streamId > 0) XtreamUrls.buildStreamUrl(host, user, pass, "movie", streamId.toString(), extension) else ""
        }
        if (url.isBlank()) return null
        val image = PosterUrlResolver.INSTANCE.pickImageUrl(
            this,
            host,
            item,
            listOf("stream_icon", "cover", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon")
        )
        val plot = firstNonBlank(stringValue(item.opt("plot")), stringValue(item.opt("description")))
        val values = ContentValues()
        values.put("name", name)
        values.put("logo", image)
        values.put("url", url)
        values.put("category", category)
        values.put("movie_id", if (streamId > 0) streamId.toString() else "")
        values.put("stream_id", streamId)
        values.put("category_id", categoryId)
        values.put("category_ids", categoryIds(item))
        values.put("container_extension", extension)
        values.put("direct_source", directSource)
        values.put("posicao", position)
        values.put("rating", firstNonBlank(stringValue(item.opt("rating")), stringValue(item.opt("rating_5based"))))
        values.put("backdrop", firstBackdrop(item, host))
        values.put("plot", plot)
        values.put("overview", plot)
        values.put("title", stringValue(item.opt("title")))
        values.put("year", yearOf(item))
        values.put("poster", image)
        return values
    }

    private fun seriesRow(item: JSONObject, category: String, categoryId: String, position: Int, host: String): ContentValues? {
        val name = firstNonBlank(stringValue(item.opt("name")), stringValue(item.opt("title")))
        if (name.isBlank()) return null
        val image = PosterUrlResolver.INSTANCE.pickImageUrl(this, host, item, listOf("cover", "cover_big", "stream_icon", "poster", "poster_path", "image", "icon"))
        val plot = firstNonBlank(stringValue(item.opt("plot")), stringValue(item.opt("description")))
        val values = ContentValues()
        values.put("serie", name)
        values.put("logo", image)
        values.put("category", category)
        values.put("poster", image)
        values.put("rating", firstNonBlank(stringValue(item.opt("rating")), stringValue(item.opt("rating_5based"))))
        values.put("plot", plot)
        values.put("backdrop", firstBackdrop(item, host))
        values.put("year", yearOf(item))
        values.put("tmdb_id", intValue(item.opt("tmdb") ?: item.opt("tmdb_id")))
        values.put("series_id", firstNonBlank(stringValue(item.opt("series_id")), stringValue(item.opt("id"))))
        values.put("category_id", categoryId)
        values.put("category_ids", categoryIds(item))
        values.put("direct_source", stringValue(item.opt("direct_source")))
        values.put("posicao", position)
        values.put("title", stringValue(item.opt("title")))
        values.put("overview", plot)
        return values
    }

    /**
     * Reads category_id/category_name pairs in file order. A missing or broken file gives an
     * empty order, and rows then keep their own category names.
     */
    private fun readCategories(file: File): CategoryOrder {
        val entries = ArrayList<Pair<String, String>>()
        val namesById = HashMap<String, String>()
        val positions = HashMap<String, Int>()
        try {
            if (file.exists() && file.length() > 0L) {
                val array = JSONArray(file.readText(Charsets.UTF_8).removePrefix("\uFEFF").trim())
                for (index in 0 until array.length()) {
                    val category = array.optJSONObject(index) ?: continue
                    val id = firstNonBlank(stringValue(category.opt("category_id")), stringValue(category.opt("id")))
                    val name = firstNonBlank(stringValue(category.opt("category_name")), stringValue(category.opt("name")))
                    if (name.isBlank()) continue
                    val posicao = entries.size
                    entries.add(id to name)
                    if (id.isNotBlank()) {
                        namesById.putIfAbsent(id, name)
                        positions.putIfAbsent(id, posicao)
                    }
                    positions.putIfAbsent(name, posicao)
                }
            }
        } catch (ignored: Throwable) {
        }
        return CategoryOrder(entries, namesById, positions)
    }

    /**
     * Streams the array object by object, so a large catalog is never held whole in memory.
     */
    private fun forEachJsonObject(source: File, onObject: (JSONObject) -> Unit) {
        JsonReader(FileInputStream(source).buffered(64 * 1024).reader(Charsets.UTF_8)).use { reader ->
            reader.isLenient = true
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return
            reader.beginArray()
            while (reader.hasNext()) {
                val value = readJsonValue(reader)
                if (value is JSONObject) onObject(value)
            }
            reader.endArray()
        }
    }

    private fun readJsonValue(reader: JsonReader): Any {
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().apply {
                reader.beginObject()
                while (reader.hasNext()) put(reader.nextName(), readJsonValue(reader))
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().apply {
                reader.beginArray()
                while (reader.hasNext()) put(readJsonValue(reader))
                reader.endArray()
            }
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> reader.nextString().let { it.toLongOrNull() ?: it.toDoubleOrNull() ?: it }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> { reader.nextNull(); JSONObject.NULL }
            else -> { reader.skipValue(); JSONObject.NULL }
        }
    }

    /**
     * category_ids as a comma list without spaces, e.g. [12, 30] gives "12,30", the form
     * CatalogRepository's LIKE patterns expect.
     */
    private fun categoryIds(item: JSONObject): String {
        val raw = item.opt("category_ids")
        val ids = ArrayList<String>()
        when (raw) {
            is JSONArray -> for (index in 0 until raw.length()) ids.add(stringValue(raw.opt(index)))
            null, JSONObject.NULL -> {}
            else -> ids.addAll(stringValue(raw).removePrefix("[").removeSuffix("]").split(","))
        }
        return ids.map { it.trim().trim('"') }.filter { it.isNotBlank() && !it.equals("null", true) }.joinToString(",")
    }

    private fun firstBackdrop(item: JSONObject, host: String): String {
        val raw = item.opt("backdrop_path") ?: item.opt("backdrop")
        val first = when (raw) {
            is JSONArray -> stringValue(raw.opt(0))
            else -> stringValue(raw)
        }
        return PosterUrlResolver.INSTANCE.resolveImageUrl(this, first, host)
    }

    /**
     * The first year found in year, releaseDate or release_date, e.g. "2019-05-01" gives "2019";
     * "" when none has one.
     */
    private fun yearOf(item: JSONObject): String {
        val raw = firstNonBlank(
            stringValue(item.opt("year")),
            stringValue(item.opt("releaseDate")),
            stringValue(item.opt("release_date"))
        )
        return Regex("(19|20)\\d{2}").find(raw)?.value.orEmpty()
    }

    private fun checkGeneration(prefs: SharedPreferences, generation: Long) {
        if (stopped || !isCurrentGeneration(prefs, generation)) throw StaleGenerationException()
    }

    private fun isCurrentGeneration(prefs: SharedPreferences, generation: Long): Boolean =
        generation <= 0L || prefs.getLong("server_generation", 0L) == generation

    private fun publishProgress(prefs: SharedPreferences, generation: Long, percent: Int, phase: String) {
        checkGeneration(prefs, generation)
        prefs.edit()
            .putBoolean("download_running", true)
            .putString("download_phase", phase)
            .putInt("download_percent", percent.coerceIn(0, 100))
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()
        lastStampAt = System.currentTimeMillis()
        try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(911, buildProgressNotification(percent, phase)) } catch (ignored: Throwable) {}
    }

    /**
     * At most one prefs write every 2 s, like the download loop.
     */
    private fun stampProgress(prefs: SharedPreferences, generation: Long) {
        val now = System.currentTimeMillis()
        if (now - lastStampAt < 2_000L || !isCurrentGeneration(prefs, generation)) return
        lastStampAt = now
        prefs.edit().putLong("download_progress_at", now).apply()
    }

    /**
     * The pending fingerprint written at login becomes the active one; without one, the fingerprint
     * of the stored host and credentials is used.
     */
    private fun markDone(prefs: SharedPreferences, generation: Long) {
        if (!isCurrentGeneration(prefs, generation)) return
        val pending = prefs.getString("pending_catalog_fingerprint", "").orEmpty()
        val fingerprint = pending.ifBlank {
            CatalogFingerprint.INSTANCE.buildFingerprint(
                prefs.getString("host", "").orEmpty(),
                prefs.getString("user", "").orEmpty(),
                prefs.getString("pass", "").orEmpty()
            )
        }
        val now = System.currentTimeMillis()
        prefs.edit()
            .putBoolean("cache_pronto", true)
            .putBoolean("arquivos_prontos", true)
            .putBoolean("download_running", false)
            .putString("download_phase", "done")
            .putInt("download_percent", 100)
            .putString("download_error", "")
            .putLong("download_progress_at", now)
            .putLong("last_cache_update", now)
            .putString("catalog_fingerprint", fingerprint)
            .remove("pending_catalog_fingerprint")
            .apply()
    }

    private fun markFailed(prefs: SharedPreferences, generation: Long, message: String) {
        // A run replaced by a newer generation never overwrites that run's state.
        if (!isCurrentGeneration(prefs, generation)) return
        prefs.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("arquivos_prontos", false)
            .putBoolean("download_running", false)
            .putString("download_phase", "done")
            .putInt("download_percent", 0)
            .putString("download_error", message)
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()
    }

    private fun firstNonBlank(vararg values: String?): String =
        values.map { it?.trim().orEmpty() }.firstOrNull { it.isNotBlank() && !it.equals("null", true) }.orEmpty()

    private fun stringValue(value: Any?): String = if (value == null || value == JSONObject.NULL) "" else value.toString().trim()

    /**
     * Numbers and numeric text both count, e.g. 12, "12" and 12.0 give 12; anything else gives 0.
     */
    private fun intValue(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        else -> stringValue(value).let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() ?: 0 }
    }

    private fun showForegroundProgress(percent: Int, phase: String) {
        // Its own id: M3UCacheService removes its notice (910) when its run ends, while this one
        // is still indexing.
        try { startForeground(911, buildProgressNotification(percent, phase)) } catch (t: Throwable) { Log.w("M3UIndexService", "Falha no foreground", t) }
    }

    private fun stopForegroundNotice() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(Service.STOP_FOREGROUND_REMOVE)
            else @Suppress("DEPRECATION") stopForeground(true)
        } catch (ignored: Throwable) {}
    }

    private fun buildProgressNotification(percent: Int, phase: String): Notification {
        val title = when (phase) {
            "index_live" -> "Indexando canais"
            "index_movies" -> "Indexando filmes"
            "index_series" -> "Indexando séries"
            else -> "Preparando banco local"
        }
        return NotificationCompat.Builder(this, "m3u_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Demo Player")
            .setContentText("$title ${percent.coerceIn(0, 100)}%")
            .setProgress(100, percent.coerceIn(0, 100), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The same channel as M3UCacheService; creating an existing channel leaves it in place.
        val channel = NotificationChannel("m3u_cache", "Atualização IPTV", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Download e preparação do catálogo IPTV"
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
    }
}

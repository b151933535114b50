/*
 * Downloads a provider's catalog of live channels, movies and series, with their categories, as a
 * foreground service, and writes each list as a plain JSON array file under a server namespace.
 * The companion's start throttles launches and passes the server generation and namespace.
 * onStartCommand runs a single worker thread and keeps at most one queued request, which it
 * restarts when the worker ends. runSync resolves a working base URL, then fetches each catalog
 * through fetchStream, downloadToFile and normalizeToFile, falling back to per-category series
 * requests and then to an M3U playlist. Progress goes to the "iptv" SharedPreferences and one
 * notification, and a change of "server_generation" in those preferences aborts the run without
 * recording results.
 */
package com.vellenix.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import okhttp3.ConnectionPool
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class M3UCacheService : Service() {
    /**
     * Item counts and distinct group counts from fetchM3uFallback, one pair for each catalog file
     * it writes.
     */
    private data class M3UResult(val live: Int, val movies: Int, val liveCategories: Int, val movieCategories: Int)

    /**
     * One catalog request: the target file in the namespace, the kind that picks the JSON keys
     * normalizeToFile searches, alternative API actions tried in order, and the phase and percent
     * published just before the fetch; categoryFile switches to the category key set.
     */
    private data class CatalogSpec(
        val fileName: String,
        val kind: String,
        val actions: List<String>,
        val phase: String,
        val percent: Int,
        val categoryFile: Boolean = false
    )

    /**
     * On success, count is the number of items stored and baseUrl the server that answered; a
     * failure carries count 0 and a blank URL.
     */
    private data class FetchResult(val success: Boolean, val count: Int, val baseUrl: String = "")

    /**
     * running is set by compareAndSet and cleared only under lock, together with taking
     * pendingIntent, so a request cannot arrive between clearing the flag and checking the queue
     * and then be lost.
     */
    private val running = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Holds at most one queued request; a newer start command replaces an older one that has not
     * run yet.
     */
    @Volatile private var pendingIntent: Intent? = null
    /**
     * Set by runSync at the start of every run, then used for every cache file path and passed on
     * to the indexing service.
     */
    @Volatile private var namespace: String = "default"
    /**
     * Last base URL that answered. fetchStream tries it first and overwrites it on success, so
     * later catalogs go to the server that worked.
     */
    @Volatile private var baseUrl: String = ""
    /**
     * Generation captured when the run starts; a value of 0 or less turns off every generation
     * check in isCurrentGeneration.
     */
    @Volatile private var serverGeneration: Long = 0L
    /**
     * Built on first use. The 180 s read and 220 s call timeouts allow for large catalog
     * responses, and the pool keeps up to 4 idle connections for 3 minutes so consecutive requests
     * to the same host can reuse them.
     */
    private val client by lazy {
        NetworkClient.INSTANCE.newClientBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .callTimeout(220, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(4, 3, TimeUnit.MINUTES))
            .build()
    }

    companion object {
        /**
         * elapsedRealtime of the last accepted start in this process, read and written only inside
         * synchronized(this) on the companion.
         */
        @Volatile private var lastStartedAt: Long = 0L

        /**
         * Starts the catalog download unless one is already running (and not stale) or one was
         * started in the last few seconds; [force] skips both checks.
         */
        fun start(context: Context, force: Boolean, configure: (Intent) -> Unit): Boolean {
            // Application context, so the service start does not keep the caller's context alive.
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            synchronized(this) {
                val now = SystemClock.elapsedRealtime()
                val downloadRunning = prefs.getBoolean("download_running", false)
                val progressAt = prefs.getLong("download_progress_at", 0L)
                // Example: download_running is true but the last heartbeat was 130000 ms ago, so
                // stale is true and a new run may start without force; a missing heartbeat (0)
                // also counts as stale.
                val stale = downloadRunning && (progressAt == 0L || System.currentTimeMillis() - progressAt > 120_000L)
                if (downloadRunning && !force && !stale) return false
                // Throttle: two non-forced calls 3 s apart return true and then false, whatever
                // the preference state.
                if (!force && now - lastStartedAt < 4_000L) return false
                lastStartedAt = now
            }
            val intent = Intent(appContext, M3UCacheService::class.java)
            // Generation and namespace are put before configure runs, so the callback can override
            // them.
            intent.putExtra("server_generation", prefs.getLong("server_generation", 0L))
            intent.putExtra("server_namespace", prefs.getString("active_server_namespace", "default") ?: "default")
            configure(intent)
            return try {
                // On Android 8 and later a start from the background needs startForegroundService,
                // and onCreate calls startForeground. If that throws, a plain startService is
                // tried, and the result is false only when both fail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appContext.startForegroundService(intent)
                else appContext.startService(intent)
                true
            } catch (e: Throwable) {
                try {
                    appContext.startService(intent)
                    true
                } catch (ignored: Throwable) {
                    false
                }
            }
        }
    }

    /**
     * Started service only; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Promotes the service to the foreground at once, as startForegroundService requires
        // within a short time limit.
        showForegroundProgress(1, "start")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        // Repeated on every start command because each startForegroundService call expects its own
        // startForeground.
        showForegroundProgress(1, "start")
        // When a worker is already running, the intent is copied into pendingIntent and this
        // command ends without work; only the latest queued intent survives.
        val queued = synchronized(lock) {
            if (running.compareAndSet(false, true)) false else {
                if (intent != null) pendingIntent = Intent(intent)
                true
            }
        }
        if (queued) {
            return Service.START_NOT_STICKY
        }
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        // Generation of this request; the finally block compares it with the current one before
        // removing the notification.
        val startedGeneration = intent?.getLongExtra("server_generation", prefs.getLong("server_generation", 0L)) ?: 0L
        Thread({
            try {
                // Lowering the priority is best effort; a failure is ignored and the work still
                // runs.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            } catch (ignored: Throwable) {
            }
            try {
                runSync(intent)
            } finally {
                // Clearing running and taking pendingIntent under one lock: a request that comes
                // in after this block starts a new worker itself, and one that came in before is
                // restarted here.
                val next = synchronized(lock) {
                    running.set(false)
                    val queued = pendingIntent
                    pendingIntent = null
                    queued
                }
                if (next != null) {
                    // A request arrived while this run was busy: restart with it.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(next)
                        else startService(next)
                    } catch (e: Throwable) {
                        try { startService(next) } catch (ignored: Throwable) {}
                    }
                } else {
                    val currentGeneration = getSharedPreferences("iptv", MODE_PRIVATE).getLong("server_generation", 0L)
                    // If the generation changed during the run, a newer run owns the notification,
                    // so it is left alone. stopSelfResult stops the service only if startId is
                    // still the latest start command.
                    if (startedGeneration <= 0L || currentGeneration == startedGeneration) stopForegroundNotice()
                    stopSelfResult(startId)
                }
            }
        }, "M3UCacheWorker").start()
        return Service.START_NOT_STICKY
    }

    /**
     * Control-flow signal from checkGeneration. downloadToFile rethrows it, and runSync catches it
     * and drops the run's results without writing state.
     */
    private class StaleGenerationException : RuntimeException()

    private fun runSync(intent: Intent?) {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        /**
         * Intent extras win over preferences. The namespace must be 1 to 80 letters, digits,
         * underscores or hyphens after trimming: " tv-1 " becomes "tv-1", while "a/b" falls back
         * to the stored active namespace, or "default" if that is blank.
         */
        serverGeneration = intent?.getLongExtra("server_generation", prefs.getLong("server_generation", 0L))
            ?: prefs.getLong("server_generation", 0L)
        namespace = intent?.getStringExtra("server_namespace")?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }
            ?: prefs.getString("active_server_namespace", "default").orEmpty().ifBlank { "default" }
        /**
         * A run whose generation has already been replaced stops here, before it touches any
         * preference.
         */
        if (!isCurrentGeneration(prefs)) return
        /**
         * Each credential comes from the intent if it is non-blank, otherwise from the stored
         * value.
         */
        val dns = intent?.getStringExtra("saved_dns").orEmpty().ifBlank { prefs.getString("host", "").orEmpty() }
        val user = intent?.getStringExtra("saved_user").orEmpty().ifBlank { prefs.getString("user", "").orEmpty() }
        val pass = intent?.getStringExtra("saved_pass").orEmpty().ifBlank { prefs.getString("pass", "").orEmpty() }
        val conn = XtreamUrls.parseConnection(dns, user, pass)
        /**
         * markFailed returns Unit, so this both records the error and ends the run.
         */
        if (!conn.isComplete) return markFailed(prefs, "Credenciais Xtream incompletas")

        val parsedBase = conn.baseUrl
        val username = conn.username
        val password = conn.password
        /**
         * resolveBaseUrl probes candidate URLs; ifBlank keeps the parsed base if no usable value
         * comes back.
         */
        val autoBase = resolveBaseUrl(parsedBase, username, password)
        baseUrl = autoBase.ifBlank { parsedBase }
        val host = baseUrl
        /**
         * Stores the resolved host and credentials, and marks the download as running with both
         * ready flags cleared, before the old catalog is deleted.
         */
        prefs.edit()
            .putString("host", host)
            .putString("user", username)
            .putString("pass", password)
            .putBoolean("download_running", true)
            .putBoolean("cache_pronto", false)
            .putBoolean("arquivos_prontos", false)
            .putString("download_error", "")
            .putString("download_phase", "download_live")
            .putInt("download_percent", 3)
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()
        publishProgress(prefs, 3, "download_live")

        /**
         * Order matters. Each category file comes before its streams, and series_categories.json
         * must exist before syncSeriesByCategory reads it. The percent is what is shown while that
         * step runs, rising from 8 to 76.
         */
        val specs = listOf(
            CatalogSpec("live_categories.json", "live_categories", listOf("get_live_categories"), "download_live", 8, true),
            CatalogSpec("live_streams.json", "live", listOf("get_live_streams", "get_live_streams&category_id=0", "get_live_streams&cat_id=0"), "download_live", 23),
            CatalogSpec("vod_categories.json", "vod_categories", listOf("get_vod_categories"), "download_vod", 31, true),
            CatalogSpec("vod_streams.json", "vod", listOf("get_vod_streams", "get_vod_streams&category_id=0", "get_vod_streams&cat_id=0"), "download_vod", 51),
            CatalogSpec("series_categories.json", "series_categories", listOf("get_series_categories"), "download_series", 59, true),
            CatalogSpec("series.json", "series", listOf("get_series"), "download_series", 76)
        )
        try {
            // The namespace's existing catalog is cleared before any download, and each spec then
            // writes its own file.
            CacheStorage.INSTANCE.clearCatalog(this, namespace)
            val results = LinkedHashMap<String, FetchResult>()
            for (spec in specs) {
                // Checked between specs; a changed generation throws StaleGenerationException,
                // which the catch below handles.
                checkGeneration(prefs)
                publishProgress(prefs, spec.percent, spec.phase)
                // A failed spec is recorded with count 0 and the loop goes on to the next one.
                results[spec.fileName] = fetchStream(host, username, password, spec)
            }

            var liveCount = results["live_streams.json"]?.count ?: 0
            var movieCount = results["vod_streams.json"]?.count ?: 0
            var seriesCount = results["series.json"]?.count ?: 0

            // The per-category retry runs only when the full series list gave nothing but the
            // series categories held at least one item.
            if (seriesCount <= 0 && (results["series_categories.json"]?.count ?: 0) > 0) {
                publishProgress(prefs, 79, "download_series")
                seriesCount = syncSeriesByCategory(host, username, password)
            }

            // The playlist fallback runs only when all three catalogs are empty. It replaces the
            // live and movie counts, and the series count stays as it is.
            if (liveCount <= 0 && movieCount <= 0 && seriesCount <= 0) {
                publishProgress(prefs, 80, "fallback_m3u")
                val m3u = fetchM3uFallback(host, username, password)
                liveCount = m3u.live
                movieCount = m3u.movies
            }

            // Checked again so a replaced run does not write counts or start indexing.
            checkGeneration(prefs)
            if (liveCount <= 0 && movieCount <= 0 && seriesCount <= 0) {
                finishOrReuse(prefs, host, username, password, "O servidor não retornou canais, filmes ou séries")
                return
            }

            // Records the item counts for the index step; download_running stays true here.
            prefs.edit()
                .putInt("cache_live_size", liveCount)
                .putInt("cache_vod_size", movieCount)
                .putInt("cache_series_size", seriesCount)
                .putBoolean("cache_storage_files", true)
                .putLong("download_progress_at", System.currentTimeMillis())
                .apply()
            publishProgress(prefs, 83, "index")
            // The indexing service gets the same generation and namespace as this run.
            val indexIntent = Intent(this, M3UIndexForegroundService::class.java).apply {
                putExtra("server_generation", serverGeneration)
                putExtra("server_namespace", namespace)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(indexIntent)
                else startService(indexIntent)
            } catch (e: Throwable) {
                // If both ways of starting the service fail, the error goes through finishOrReuse,
                // which may keep a matching older catalog.
                try { startService(indexIntent) } catch (ignored: Throwable) {
                    return finishOrReuse(prefs, host, username, password, "Falha ao iniciar a indexação")
                }
            }
            // The download ends at 85 percent with download_running still true; the final state is
            // not set in this method.
            publishProgress(prefs, 85, "index")
        } catch (ignored: StaleGenerationException) {
            // The server generation changed; this run's results are discarded.
        } catch (t: OutOfMemoryError) {
            // Caught separately from Throwable only to log and record a distinct message.
            Log.e("M3UCacheService", "Memória insuficiente ao preparar catálogo", t)
            finishOrReuse(prefs, host, username, password, "Memória insuficiente ao preparar catálogo")
        } catch (t: Throwable) {
            Log.e("M3UCacheService", "Erro ao preparar catálogo", t)
            finishOrReuse(prefs, host, username, password, "Erro ao baixar dados do servidor")
        }
    }

    /**
     * Throws instead of returning, so nested loops and downloads unwind to runSync in one step.
     */
    private fun checkGeneration(prefs: SharedPreferences) {
        if (!isCurrentGeneration(prefs)) throw StaleGenerationException()
    }

    /**
     * Example: serverGeneration 5 with stored generation 6 gives false; serverGeneration 0 always
     * gives true.
     */
    private fun isCurrentGeneration(prefs: SharedPreferences): Boolean =
        serverGeneration <= 0L || prefs.getLong("server_generation", 0L) == serverGeneration

    private fun fetchStream(baseUrl: String, user: String, pass: String, spec: CatalogSpec): FetchResult {
        // Candidate order is the last working base first, then the resolved candidates;
        // LinkedHashSet drops the repeat while keeping that order.
        val candidates = LinkedHashSet<String>()
        this.baseUrl.takeIf { it.isNotBlank() }?.let { candidates.add(it) }
        candidates.addAll(XtreamUrls.resolveCandidateUrls(baseUrl) as List<String>)
        for (candidate in candidates) {
            for (action in spec.actions) {
                // Checked before each attempt, so a generation change stops the retries between
                // actions.
                val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
                checkGeneration(prefs)
                val parsed = UrlQueryParser.INSTANCE.parseQuery(action)
                val name = parsed.first as String
                val params = parsed.second as Map<String, String>
                // An action with a blank name is skipped without a request.
                if (name.isBlank()) continue
                val url = UrlQueryParser.INSTANCE.buildUrlWithParams(candidate, user, pass, name, params)
                // The nanoTime suffix keeps temporary names apart between attempts and between
                // specs.
                val temp = File(cacheDir, "m3u_${spec.fileName}.${System.nanoTime()}.raw")
                try {
                    // A failed download or a body normalizeToFile cannot read moves on to the next
                    // action, then the next candidate.
                    if (!downloadToFile(url, temp)) continue
                    val count = normalizeToFile(temp, CacheStorage.INSTANCE.getFile(this, spec.fileName, namespace), spec.kind, spec.categoryFile)
                    // Zero counts as success: an empty array is stored and stops the retries for
                    // this spec.
                    if (count < 0) continue
                    this.baseUrl = candidate
                    return FetchResult(true, count, candidate)
                } finally {
                    // After a top-level array has been moved into place the temp file is gone, and
                    // this delete does nothing.
                    try { temp.delete() } catch (ignored: Throwable) {}
                }
            }
        }
        return FetchResult(false, 0)
    }

    private fun downloadToFile(url: String, destination: File): Boolean {
        return try {
            destination.parentFile?.mkdirs()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android TV) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                .header("Accept", "application/json,text/plain,*/*")
                .header("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.7")
                .header("Connection", "keep-alive")
                .get()
                .build()
            // use closes the response on every path, including the early returns from inside the
            // lambda.
            client.newCall(request).execute().use { response ->
                val body = response.body ?: return false
                // A non-2xx response returns before the destination is opened.
                if (!response.isSuccessful) return false
                body.byteStream().buffered(64 * 1024).use { input ->
                    destination.outputStream().buffered(64 * 1024).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read: Int
                        var lastUpdate = System.currentTimeMillis()
                        while (input.read(buffer).also { read = it } >= 0) {
                            // A zero-length read writes nothing and reads again.
                            if (read == 0) continue
                            output.write(buffer, 0, read)
                            // About every 2 s the generation is checked and download_progress_at
                            // is refreshed; start treats more than 120 s without this heartbeat as
                            // a stale download.
                            if (System.currentTimeMillis() - lastUpdate > 2_000L) {
                                checkGeneration(getSharedPreferences("iptv", MODE_PRIVATE))
                                getSharedPreferences("iptv", MODE_PRIVATE).edit()
                                    .putLong("download_progress_at", System.currentTimeMillis())
                                    .apply()
                                lastUpdate = System.currentTimeMillis()
                            }
                        }
                    }
                }
                // An empty body counts as failure, so the caller tries the next URL.
                destination.length() > 0L
            }
        } catch (e: StaleGenerationException) {
            // Rethrown so a generation change aborts the whole run; every other error, timeouts
            // included, just becomes false.
            throw e
        } catch (ignored: Throwable) {
            false
        }
    }

    /**
     * Stores [source] as a plain JSON array in [destination]. Arrays are moved as they are; objects are
     * searched for the first array under one of the known keys and its objects are streamed out.
     */
    private fun normalizeToFile(source: File, destination: File, kind: String, categoryFile: Boolean): Int {
        // peekFirstChar skips whitespace and a byte order mark, so bodies with leading blanks are
        // still recognised.
        val firstChar = peekFirstChar(source)
        destination.parentFile?.mkdirs()
        // A top-level array is checked by counting its elements and then moved as it is. The count
        // includes every element, not only objects, and a malformed array gives -1.
        if (firstChar == '[') {
            val count = countArrayItems(source)
            if (count < 0) return -1
            replaceFile(source, destination)
            return count
        }
        // Anything else, such as an HTML error page or plain text, is rejected with -1.
        if (firstChar != '{') return -1

        // Keys that mark the item array for this kind. Names from the document are lowercased
        // before they are compared.
        val rootKeys = if (categoryFile) {
            setOf("categories", kind, "live_categories", "vod_categories", "series_categories", "data", "results", "items", "records", "payload")
        } else when (kind) {
            "live" -> setOf("live_streams", "channels", "streams", "data", "results", "items", "records", "payload")
            "vod" -> setOf("vod_streams", "movies", "films", "streams", "data", "results", "items", "records", "payload")
            else -> setOf("series", "shows", "streams", "data", "results", "items", "records", "payload")
        }
        // Output goes to a temp file beside the destination, which replaces the destination only
        // when an array was found.
        val tempOutput = File(destination.parentFile, "${destination.name}.normalized.tmp")
        var count = -1
        try {
            JsonReader(FileInputStream(source).buffered(64 * 1024).reader(Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                BufferedWriter(OutputStreamWriter(FileOutputStream(tempOutput), Charsets.UTF_8), 64 * 1024).use { writer ->
                    writer.write("[")
                    var first = true

                    // Only objects are written and counted; strings, numbers and nested arrays
                    // inside the item array are dropped.
                    fun writeItem(value: Any?): Boolean {
                        if (value !is JSONObject) return false
                        if (!first) writer.write(",")
                        writer.write(value.toString())
                        first = false
                        return true
                    }

                    fun writeArray(arrayReader: JsonReader): Int {
                        arrayReader.beginArray()
                        var written = 0
                        while (arrayReader.hasNext()) {
                            if (writeItem(readJsonValue(arrayReader))) written++
                        }
                        arrayReader.endArray()
                        return written
                    }

                    // Some servers send the array as a JSON-encoded string.
                    fun writeStringArray(stringReader: JsonReader): Int? {
                        // Example: the string "[{\"id\":1},{\"id\":2}]" is decoded and gives 2. A
                        // string that is not an array, or fails to parse, gives null, and the
                        // search goes on with the next key.
                        val raw = stringReader.nextString().removePrefix("\uFEFF").trim()
                        if (!raw.startsWith("[")) return null
                        return try {
                            val array = JSONArray(raw)
                            var written = 0
                            for (index in 0 until array.length()) {
                                if (writeItem(array.opt(index))) written++
                            }
                            written
                        } catch (ignored: Throwable) {
                            null
                        }
                    }

                    // Depth-first search: the first matching array up to depth 5 wins, even if it
                    // is empty. Nested objects are searched under any key. Example:
                    // {"status":"ok","data":{"live_streams":[{},{}]}} finds live_streams at depth
                    // 1 and returns 2. On null the object has been read to its end.
                    fun findAndWrite(objectReader: JsonReader, depth: Int): Int? {
                        if (depth > 5 || objectReader.peek() != JsonToken.BEGIN_OBJECT) { objectReader.skipValue(); return null }
                        objectReader.beginObject()
                        while (objectReader.hasNext()) {
                            val key = objectReader.nextName().lowercase(Locale.US)
                            when (objectReader.peek()) {
                                JsonToken.BEGIN_ARRAY -> {
                                    if (key in rootKeys) return writeArray(objectReader)
                                    objectReader.skipValue()
                                }
                                JsonToken.BEGIN_OBJECT -> findAndWrite(objectReader, depth + 1)?.let { return it }
                                JsonToken.STRING -> {
                                    if (key in rootKeys) writeStringArray(objectReader)?.let { return it } else objectReader.nextString()
                                }
                                else -> objectReader.skipValue()
                            }
                        }
                        objectReader.endObject()
                        return null
                    }

                    // No matching array gives -1. The closing bracket is still written, and the
                    // finally block deletes the temp file.
                    count = findAndWrite(reader, 0) ?: -1
                    writer.write("]")
                }
            }
            if (count >= 0) {
                replaceFile(tempOutput, destination)
                return count
            }
        } catch (ignored: Throwable) {
        } finally {
            // On success the temp file was renamed away; only a failed normalization leaves one to
            // delete.
            if (count < 0) tempOutput.delete()
        }
        return -1
    }

    /**
     * Reads a top-level array one element at a time so only one item is in memory. Non-object
     * elements are skipped, and parse errors reach the caller.
     */
    private fun forEachJsonObject(source: File, onObject: (JSONObject) -> Unit) {
        val reader = JsonReader(FileInputStream(source).buffered(64 * 1024).reader(Charsets.UTF_8))
        try {
            reader.isLenient = true
            reader.beginArray()
            while (reader.hasNext()) {
                val value = readJsonValue(reader)
                if (value is JSONObject) onObject(value)
            }
            reader.endArray()
        } finally {
            try { reader.close() } catch (ignored: Throwable) {}
        }
    }

    /**
     * Builds org.json values recursively. A number is kept as Long if it parses as one, otherwise
     * as Double, otherwise as its text: "42" gives 42L, "4.5" gives 4.5, and an integer too large
     * for Long becomes a Double.
     */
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

    private fun isJsonArrayFile(file: File): Boolean = peekFirstChar(file) == '['

    /**
     * Counts top-level elements of any type by skipping each one without building it; -1 if the
     * file does not start with an array or is truncated or malformed.
     */
    private fun countArrayItems(file: File): Int {
        if (!isJsonArrayFile(file)) return -1
        val reader = JsonReader(FileInputStream(file).buffered(64 * 1024).reader(Charsets.UTF_8))
        var count = 0
        try {
            reader.isLenient = true
            reader.beginArray()
            while (reader.hasNext()) { reader.skipValue(); count++ }
            reader.endArray()
        } catch (e: Throwable) {
            try { reader.close() } catch (ignored: Throwable) {}
            return -1
        }
        try { reader.close() } catch (ignored: Throwable) {}
        return count
    }

    /**
     * Example: {"News", ""} gives ids "News" and "1" (the blank entry's position) with names
     * "News" and "Outros". Because the input is a set, at most one entry is blank.
     */
    private fun writeCategoryFile(fileName: String, categories: Set<String>) {
        val array = JSONArray()
        var index = 0
        categories.forEach { name ->
            val id = if (name.isBlank()) index.toString() else name
            array.put(JSONObject()
                .put("category_id", id)
                .put("category_name", name.ifBlank { "Outros" })
                .put("parent_id", "0"))
            index++
        }
        CacheStorage.INSTANCE.writeCatalog(this, fileName, array.toString(), namespace)
    }

    /** Downloads series category by category (at most 100 categories) when the full list came back empty. */
    private fun syncSeriesByCategory(baseUrl: String, user: String, pass: String): Int {
        // Without a usable categories array the method returns 0 and series.json is left
        // untouched.
        val categoriesFile = CacheStorage.INSTANCE.getFile(this, "series_categories.json", namespace)
        if (!isJsonArrayFile(categoriesFile)) return 0
        val seriesFile = CacheStorage.INSTANCE.getFile(this, "series.json", namespace)
        val tempOutput = File(seriesFile.parentFile, "${seriesFile.name}.by_category.tmp")
        var written = 0
        // Lowercased keys of series already written, so a series listed under several categories
        // is stored once.
        val seen = HashSet<String>()
        BufferedWriter(OutputStreamWriter(FileOutputStream(tempOutput), Charsets.UTF_8), 64 * 1024).use { writer ->
            writer.write("[")
            var first = true
            // The whole categories file is parsed in memory, and only the first 100 entries are
            // requested.
            val categories = JSONArray(categoriesFile.readText(Charsets.UTF_8))
            val limit = categories.length().coerceAtMost(100)
            for (index in 0 until limit) {
                // A generation change throws out of the loop; use still closes the writer.
                checkGeneration(getSharedPreferences("iptv", MODE_PRIVATE))
                val category = categories.optJSONObject(index)
                if (category != null) {
                    // The id is taken from category_id, id or categoryId, in that order; blank
                    // values and the literal "null" are ignored.
                    val categoryId = firstNonBlank(
                        stringValue(category.opt("category_id")),
                        stringValue(category.opt("id")),
                        stringValue(category.opt("categoryId"))
                    )
                    if (categoryId.isNotBlank()) {
                        // fetchSeriesCategory reads only the actions of this spec; each category
                        // is tried with category_id and then cat_id.
                        val spec = CatalogSpec(
                            "series_cat_$index.json",
                            "series",
                            listOf("get_series&category_id=$categoryId", "get_series&cat_id=$categoryId"),
                            "download_series",
                            79
                        )
                        val tempFile = fetchSeriesCategory(baseUrl, user, pass, spec)
                        if (tempFile != null) {
                            try {
                                forEachJsonObject(tempFile) { item ->
                                    val key = firstNonBlank(
                                        stringValue(item.opt("series_id")),
                                        stringValue(item.opt("stream_id")),
                                        stringValue(item.opt("id")),
                                        stringValue(item.opt("name"))
                                    ).lowercase(Locale.US)
                                    if (key.isNotBlank() && seen.add(key)) {
                                        // Items without their own category get the id they were
                                        // fetched under, which keeps them linked to a category.
                                        if (firstNonBlank(stringValue(item.opt("category_id")), stringValue(item.opt("categoryId"))).isBlank()) {
                                            item.put("category_id", categoryId)
                                        }
                                        if (!first) writer.write(",")
                                        writer.write(item.toString())
                                        first = false
                                        written++
                                    }
                                }
                            } finally {
                                tempFile.delete()
                            }
                        }
                    }
                }
            }
            writer.write("]")
        }
        // The result replaces series.json only if something was written; otherwise the file from
        // the first pass stays.
        if (written > 0) replaceFile(tempOutput, seriesFile) else tempOutput.delete()
        return written
    }

    private fun fetchSeriesCategory(baseUrl: String, user: String, pass: String, spec: CatalogSpec): File? {
        // Candidates come from the last working base if one is set, otherwise from the given one.
        val activeBase = this.baseUrl.ifBlank { baseUrl }
        for (candidate in XtreamUrls.resolveCandidateUrls(activeBase) as List<String>) {
            for (action in spec.actions) {
                val parsed = UrlQueryParser.INSTANCE.parseQuery(action)
                val name = parsed.first as String
                val params = parsed.second as Map<String, String>
                // Separate raw and normalized names; the raw file is always deleted, and the
                // normalized one belongs to the caller.
                val tempRaw = File(cacheDir, "tmp_series_${System.nanoTime()}.raw")
                val temp = File(cacheDir, "tmp_series_${System.nanoTime()}.json")
                try {
                    if (!downloadToFile(UrlQueryParser.INSTANCE.buildUrlWithParams(candidate, user, pass, name, params), tempRaw)) continue
                    // normalizeToFile either moves an array body into temp or writes the extracted
                    // objects there.
                    if (normalizeToFile(tempRaw, temp, "series", false) < 0) continue
                } finally {
                    tempRaw.delete()
                }
                // Returns at the first successful attempt; the caller must delete the returned
                // file.
                return temp
            }
        }
        return null
    }

    /** Builds the live and movie catalogs from an M3U playlist when the Xtream API returned nothing. */
    private fun fetchM3uFallback(baseUrl: String, user: String, pass: String): M3UResult {
        // For each candidate the order is m3u_plus with mpegts, ts and m3u8 outputs, then plain
        // m3u; LinkedHashSet removes duplicate URLs and keeps that order.
        val urls = LinkedHashSet<String>()
        val activeBase = this.baseUrl
        for (candidate in XtreamUrls.resolveCandidateUrls(if (activeBase.isBlank()) baseUrl else activeBase) as List<String>) {
            for (output in listOf("mpegts", "ts", "m3u8")) {
                urls.add(UrlQueryParser.INSTANCE.buildUrl(candidate, user, pass, "m3u_plus", output))
            }
            urls.add(UrlQueryParser.INSTANCE.buildUrl(candidate, user, pass, "m3u", null))
        }
        // One playlist file is reused for every attempt and deleted when the method ends.
        val playlist = File(cacheDir, "playlist_${System.nanoTime()}.m3u")
        try {
            for (url in urls) {
                // A download is used only if its first non-blank line starts with #EXTM3U in any
                // letter case; otherwise the next URL is tried.
                if (downloadToFile(url, playlist) && readFirstLine(playlist).startsWith("#EXTM3U", true)) {
                    val liveFile = CacheStorage.INSTANCE.getFile(this, "live_streams.json", namespace)
                    val movieFile = CacheStorage.INSTANCE.getFile(this, "vod_streams.json", namespace)
                    val liveCategories = LinkedHashSet<String>()
                    val movieCategories = LinkedHashSet<String>()
                    var liveCount = 0
                    var movieCount = 0
                    // Writes straight into the namespace's live and movie catalog files,
                    // overwriting them.
                    BufferedWriter(OutputStreamWriter(FileOutputStream(liveFile), Charsets.UTF_8), 64 * 1024).use { liveWriter ->
                        BufferedWriter(OutputStreamWriter(FileOutputStream(movieFile), Charsets.UTF_8), 64 * 1024).use { movieWriter ->
                            liveWriter.write("[")
                            movieWriter.write("[")
                            // Title, group, logo and EPG id carry over from the last #EXTINF line
                            // to each URL line after it, so a URL without a new #EXTINF reuses the
                            // previous values.
                            var title = ""
                            var group = "Outros"
                            BufferedReader(InputStreamReader(FileInputStream(playlist), Charsets.UTF_8), 64 * 1024).use { reader ->
                                var epgId = ""
                                var logo = ""
                                var firstLive = true
                                var firstMovie = true
                                for (rawLine in reader.lineSequence()) {
                                    val line = rawLine.trim()
                                    if (line.startsWith("#EXTINF", true)) {
                                        // Example: '#EXTINF:-1 tvg-id="n1"
                                        // group-title="News",Example Channel' gives title "Example
                                        // Channel", group "News" and epgId "n1"; a missing group
                                        // becomes "Outros".
                                        title = line.substringAfterLast(',', "").trim().ifBlank { "Conteúdo" }
                                        logo = extractAttribute(line, "tvg-logo")
                                        group = extractAttribute(line, "group-title").ifBlank { "Outros" }
                                        epgId = firstNonBlank(
                                            extractAttribute(line, "tvg-id"),
                                            extractAttribute(line, "epg-id"),
                                            extractAttribute(line, "channel-id")
                                        )
                                    } else if (line.startsWith("http://", true) || line.startsWith("https://", true)) {
                                        val movie = isMovieUrl(line)
                                        // Uses the numeric id in the URL if there is one,
                                        // otherwise a hash of the whole URL.
                                        val streamId = streamIdFromUrl(line).takeIf { it > 0 } ?: stableStreamId(line)
                                        val item = JSONObject()
                                        item.put("stream_id", streamId)
                                        item.put("name", title.ifBlank { if (movie) "Filme" else "Canal" })
                                        item.put("stream_icon", logo)
                                        item.put("category_id", group)
                                        item.put("category_name", group)
                                        item.put("direct_source", line)
                                        if (epgId.isNotBlank()) item.put("epg_channel_id", epgId)
                                        if (movie) item.put("container_extension", containerExtension(line))
                                        else item.put("stream_type", "live")
                                        if (movie) {
                                            if (!firstMovie) movieWriter.write(",")
                                            movieWriter.write(item.toString())
                                            movieCount++
                                            movieCategories.add(group)
                                            firstMovie = false
                                        } else {
                                            if (!firstLive) liveWriter.write(",")
                                            liveWriter.write(item.toString())
                                            liveCount++
                                            liveCategories.add(group)
                                            firstLive = false
                                        }
                                    }
                                }
                            }
                            liveWriter.write("]")
                            movieWriter.write("]")
                        }
                    }
                    // Category files list the groups in the order they were first seen.
                    writeCategoryFile("live_categories.json", liveCategories)
                    writeCategoryFile("vod_categories.json", movieCategories)
                    return M3UResult(liveCount, movieCount, liveCategories.size, movieCategories.size)
                }
            }
            // If no URL gives a playlist, the result is all zeros and the catalog files are not
            // written.
            return M3UResult(0, 0, 0, 0)
        } finally {
            playlist.delete()
        }
    }

    private fun extractAttribute(line: String, attribute: String): String = runCatching {
        // Matches attr="value" or attr='value' in any letter case, up to the next quote of either
        // kind; a missing attribute or a regex failure gives "".
        val match = Regex(Regex.escape(attribute) + "=[\\\"'](.*?)[\\\"']", RegexOption.IGNORE_CASE).find(line)
        (match?.groupValues?.getOrNull(1) ?: "").trim()
    }.getOrDefault("")

    private fun isMovieUrl(url: String): Boolean {
        // Example: ".../movie/u/p/9.mkv?x=1" is a movie, while ".../live/u/p/5.ts" is live because
        // neither /movie/ nor a listed extension matches.
        val path = url.substringBefore('?').lowercase(Locale.US)
        return path.contains("/movie/") || path.endsWith(".mp4") || path.endsWith(".mkv") ||
            path.endsWith(".avi") || path.endsWith(".mov")
    }

    private fun containerExtension(url: String): String {
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        // Extensions are checked in list order after the query and fragment are removed. Example:
        // "a.m3u8?t=1" gives "m3u8", and a path with no listed extension gives "mp4".
        return listOf("mkv", "avi", "mov", "mp4", "ts", "m3u8").firstOrNull { path.endsWith(".$it") } ?: "mp4"
    }

    private fun streamIdFromUrl(url: String): Int {
        val options = RegexOption.IGNORE_CASE
        val patterns = listOf(
            Regex("[?&](?:stream|stream_id)=([0-9]+)", options),
            Regex("/(?:live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\\.[^/?]+)?(?:\\?.*)?\$", options)
        )
        for (regex in patterns) {
            val id = regex.find(url)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }
            if (id != null) return id
        }
        return 0
    }

    /**
     * String.hashCode is fixed for the same text, so a URL keeps its id across runs. Example:
     * hashCode -1 masks to 2147483647, and hashCode 0 is raised to 1.
     */
    private fun stableStreamId(url: String): Int = (url.hashCode().toLong() and 0x7fffffffL).toInt().coerceAtLeast(1)

    /**
     * Compares a fingerprint of host, user and password with the stored one. If they match and
     * cached content exists, the run is marked done with a warning; otherwise it fails. Replaced
     * generations change nothing.
     */
    private fun finishOrReuse(prefs: SharedPreferences, dns: String, user: String, pass: String, message: String) {
        if (!isCurrentGeneration(prefs)) return
        val oldFingerprint = prefs.getString("catalog_fingerprint", "").orEmpty()
        val fingerprint = CatalogFingerprint.INSTANCE.buildFingerprint(dns, user, pass)
        if (oldFingerprint == fingerprint && CatalogFingerprint.INSTANCE.hasCachedContent(this)) {
            prefs.edit()
                .putBoolean("cache_pronto", true)
                .putBoolean("arquivos_prontos", true)
                .putBoolean("download_running", false)
                .putString("download_phase", "done")
                .putInt("download_percent", 100)
                .putString("cache_warning", "$message; catálogo local reutilizado")
                .putString("download_error", "")
                .apply()
        } else {
            markFailed(prefs, message)
        }
    }

    /**
     * Failure state: phase done, percent 0, both ready flags false and the message in
     * download_error.
     */
    private fun markFailed(prefs: SharedPreferences, message: String) {
        if (!isCurrentGeneration(prefs)) return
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

    /**
     * For each candidate, an account request with no action (up to 4 MiB) wins if it
     * authenticates; otherwise a non-empty live category list (up to 8 MiB) wins. If none works,
     * the normalized input is returned.
     */
    private fun resolveBaseUrl(dns: String, user: String, pass: String): String {
        for (candidate in XtreamUrls.resolveCandidateUrls(dns) as List<String>) {
            val body = fetchBody(UrlQueryParser.INSTANCE.buildUrlWithParams(candidate, user, pass, null, emptyMap<String, String>()), 4 * 1024 * 1024L)
            if (body.isNotBlank() && isAuthenticated(body)) return candidate
            val categories = fetchBody(UrlQueryParser.INSTANCE.buildUrlWithParams(candidate, user, pass, "get_live_categories", emptyMap<String, String>()), 8 * 1024 * 1024L)
            if (isUsableCategoryPayload(categories)) return candidate
        }
        return XtreamUrls.normalizeBaseUrl(dns)
    }

    /**
     * Returns "" for any error, a non-2xx status, or a declared length above maxBytes. An unknown
     * length (-1) passes that check, the body is read in full, and it is cut to maxBytes
     * characters.
     */
    private fun fetchBody(url: String, maxBytes: Long): String {
        return try {
            val request = Request.Builder().url(url).get().header("User-Agent", "Mozilla/5.0 (Android TV)").build()
            client.newCall(request).execute().use { response ->
                val body = response.body ?: return ""
                if (!response.isSuccessful || body.contentLength() > maxBytes) return ""
                body.string().take(maxBytes.toInt())
            }
        } catch (ignored: Throwable) { "" }
    }

    private fun isAuthenticated(body: String): Boolean = try {
        // Example: {"user_info":{"auth":1,"status":"Active"}} gives auth "1" and status "active",
        // so the result is true; a blank status is also accepted.
        val text = body.removePrefix("\uFEFF").trim()
        if (!text.startsWith("{")) false else {
            val root = JSONObject(text)
            // The account object is searched for under common wrapper keys; the root is used when
            // none is found.
            val user = findAuthObject(root, listOf("user_info", "user", "account", "cliente", "data", "result"), 0) ?: root
            val auth = firstNonBlank(stringValue(user.opt("auth")), stringValue(root.opt("auth")), stringValue(user.opt("authenticated")))
            val status = firstNonBlank(stringValue(user.opt("status")), stringValue(root.opt("status"))).lowercase(Locale.US)
            val authOk = auth.equals("1", true) || auth.equals("true", true) || auth.equals("yes", true) || auth.equals("active", true)
            authOk && (status.isBlank() || status in setOf("active", "enabled", "ok", "success", "trial"))
        }
    } catch (ignored: Throwable) { false }

    /**
     * Keys are tried in list order, descending into objects and array items up to depth 4. The
     * first object with auth, username or status is returned.
     */
    private fun findAuthObject(root: JSONObject, keys: List<String>, depth: Int): JSONObject? {
        if (depth > 4) return null
        for (key in keys) {
            when (val value = root.opt(key)) {
                is JSONObject -> if (value.has("auth") || value.has("username") || value.has("status")) return value else findAuthObject(value, keys, depth + 1)?.let { return it }
                is JSONArray -> for (i in 0 until value.length()) {
                    value.optJSONObject(i)?.let { item -> if (item.has("auth") || item.has("username") || item.has("status")) return item else findAuthObject(item, keys, depth + 1)?.let { return it } }
                }
            }
        }
        return null
    }

    /**
     * Usable means a non-empty top-level array, or an object holding a non-empty array found by
     * findItemsArray.
     */
    private fun isUsableCategoryPayload(body: String): Boolean = try {
        val text = body.removePrefix("\uFEFF").trim()
        when {
            text.startsWith("[") -> JSONArray(text).length() > 0
            text.startsWith("{") -> findItemsArray(JSONObject(text), "live_categories", true, 0)?.length()?.let { it > 0 } ?: false
            else -> false
        }
    } catch (ignored: Throwable) { false }

    /**
     * Returns the first key in list order whose value is an array, even an empty one. Strings
     * holding JSON are decoded and searched. Keys are matched exactly here, unlike the lowercased
     * names in normalizeToFile.
     */
    private fun findItemsArray(root: JSONObject, kind: String, category: Boolean, depth: Int): JSONArray? {
        if (depth > 5) return null
        val keys = if (category) listOf("categories", kind, "live_categories", "vod_categories", "series_categories", "data", "results", "items", "records", "payload")
        else when (kind) {
            "live" -> listOf("live_streams", "channels", "streams", "data", "results", "items", "records", "payload")
            "vod" -> listOf("vod_streams", "movies", "films", "streams", "data", "results", "items", "records", "payload")
            else -> listOf("series", "shows", "streams", "data", "results", "items", "records", "payload")
        }
        for (key in keys) {
            when (val value = root.opt(key)) {
                is JSONArray -> return value
                is JSONObject -> findItemsArray(value, kind, category, depth + 1)?.let { return it }
                is String -> {
                    val raw = value.removePrefix("\uFEFF").trim()
                    try {
                        if (raw.startsWith("[")) return JSONArray(raw)
                        if (raw.startsWith("{")) findItemsArray(JSONObject(raw), kind, category, depth + 1)?.let { return it }
                    } catch (ignored: Throwable) {}
                }
            }
        }
        return null
    }

    private fun readFirstLine(file: File): String = try {
        // Returns the first non-blank line, trimmed, or "" when the file has none or cannot be
        // read.
        file.bufferedReader(Charsets.UTF_8).useLines { lines -> lines.firstOrNull { it.isNotBlank() }?.trim().orEmpty() }
    } catch (ignored: Throwable) { "" }

    private fun peekFirstChar(file: File): Char {
        // Returns the NUL character for a missing, empty, all-whitespace or unreadable file;
        // callers only compare the result with '[' and '{'.
        if (!file.exists() || file.length() == 0L) return 0.toChar()
        return try {
            InputStreamReader(FileInputStream(file), Charsets.UTF_8).buffered(8 * 1024).use { stream ->
                while (true) {
                    val code = stream.read()
                    if (code < 0) return 0.toChar()
                    val char = code.toChar()
                    if (!char.isWhitespace() && char != '\uFEFF') return char
                }
            }
            @Suppress("UNREACHABLE_CODE") 0.toChar()
        } catch (ignored: Throwable) { 0.toChar() }
    }

    private fun replaceFile(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        // Moves the old destination to .bak, moves the source into place (copying and deleting if
        // the rename fails), then drops the backup. On an exception the backup is restored if the
        // destination is gone, and the error is rethrown.
        val backup = File(destination.parentFile, "${destination.name}.bak")
        try {
            backup.delete()
            if (destination.exists()) destination.renameTo(backup)
            if (!source.renameTo(destination)) {
                source.copyTo(destination, overwrite = true)
                source.delete()
            }
            backup.delete()
        } catch (e: Throwable) {
            if (!destination.exists() && backup.exists()) backup.renameTo(destination)
            throw e
        }
    }

    /**
     * Trims each value and treats the literal "null" as blank. Example: ("", "null", " 12 ") gives
     * "12", and all-blank input gives "".
     */
    private fun firstNonBlank(vararg values: String?): String =
        values.map { it?.trim().orEmpty() }.firstOrNull { it.isNotBlank() && !it.equals("null", true) }.orEmpty()

    /**
     * JSON null and Kotlin null both give ""; other values use toString, so the number 1 becomes
     * "1".
     */
    private fun stringValue(value: Any?): String = if (value == null || value == JSONObject.NULL) "" else value.toString().trim()

    private fun showForegroundProgress(percent: Int, phase: String) {
        // Id 910 is the same one publishProgress uses, so updates replace this notification
        // instead of adding new ones.
        try { startForeground(910, buildProgressNotification(percent, phase)) } catch (t: Throwable) { Log.w("M3UCacheService", "Falha no foreground", t) }
    }

    private fun stopForegroundNotice() {
        try {
            // STOP_FOREGROUND_REMOVE on Android 7 and later, and the boolean form before that;
            // both also remove the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(Service.STOP_FOREGROUND_REMOVE)
            else @Suppress("DEPRECATION") stopForeground(true)
        } catch (ignored: Throwable) {}
    }

    /**
     * Throttle state for notification updates, written only by publishProgress on the worker
     * thread.
     */
    private var lastProgressAt = 0L
    private var lastProgressPercent = -1
    private var lastProgressPhase = ""

    private fun publishProgress(prefs: SharedPreferences, percent: Int, phase: String) {
        // Ignored for a replaced generation, so an old run cannot overwrite a newer run's
        // progress.
        if (!isCurrentGeneration(prefs)) return
        prefs.edit()
            .putBoolean("download_running", true)
            .putString("download_phase", phase)
            .putInt("download_percent", percent.coerceIn(0, 100))
            .putLong("download_progress_at", System.currentTimeMillis())
            .apply()

        val now = SystemClock.elapsedRealtime()
        // Preferences are always written, but the notification is redrawn only on a phase change,
        // a jump of 3 or more percent, or 800 ms since the last redraw. Example: 23 to 24 in the
        // same phase within 800 ms is skipped, while 23 "download_live" to 31 "download_vod" is
        // shown.
        if (phase != lastProgressPhase || abs(percent - lastProgressPercent) >= 3 || now - lastProgressAt >= 800L) {
            lastProgressAt = now
            lastProgressPercent = percent
            lastProgressPhase = phase
            try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(910, buildProgressNotification(percent, phase)) } catch (ignored: Throwable) {}
        }
    }

    private fun buildProgressNotification(percent: Int, phase: String): Notification {
        // Unknown phases, including "start", get the generic title.
        val title = when (phase) {
            "download_live" -> "Baixando canais"
            "download_vod" -> "Baixando filmes"
            "download_series" -> "Baixando séries"
            "index" -> "Preparando banco local"
            "fallback_m3u" -> "Convertendo playlist M3U"
            else -> "Preparando catálogo"
        }
        // Posts to the channel that ensureChannel creates on Android 8 and later. The notification
        // is ongoing and alerts only once, so frequent updates stay silent.
        return NotificationCompat.Builder(this, "m3u_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Demo Player")
            .setContentText("$title ${percent.coerceIn(0,100)}%")
            .setProgress(100, percent.coerceIn(0,100), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun ensureChannel() {
        // Channels exist only from Android 8; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Low importance, so there is no sound. Creating a channel again with the same id does not
        // add a second one.
        val channel = NotificationChannel("m3u_cache", "Atualização IPTV", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Download e preparação do catálogo IPTV"
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
    }
}

/*
 * Fetches programme listings per stream through EpgTransport and parses them. It serves both a
 * now/next summary and the full guide list from two caches that expire after a fixed time.
 * fetchAsync and fetchGuideAsync answer from cache, or they register a callback and queue one
 * FetchTask per stream id; at most MAX_CONCURRENT fetches run at once. When a fetch ends,
 * finishFetch fills both caches from the same parsed list, frees the slot, starts queued work and
 * hands the results to every waiting callback. All shared maps, sets and the counter are guarded
 * by `lock`, and methods ending in Locked expect the caller to hold it.
 */
package com.vellenix.android

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object EpgManager {
    /**
     * Now/next summary for one stream. A fetch that yields no usable programme stores an entry
     * with null titles and zero timestamps.
     */
    data class EpgEntry(
        val currentProgram: String?,
        val nextProgram: String?,
        val startTimestamp: Long,
        val stopTimestamp: Long,
        val fetchedAt: Long
    )

    private data class GuideCacheEntry(
        val items: List<EpgGuideItem>,
        val fetchedAt: Long
    )

    /**
     * Carries the credentials so a queued fetch can run later. Deduplication is by streamId alone,
     * so a second request for the same id reuses the task already queued or running.
     */
    internal data class FetchTask(
        val streamId: Int,
        val dns: String,
        val user: String,
        val pass: String
    )

    /**
     * Shared by both caches. An entry exactly TTL_MS old still counts as fresh, because the check
     * uses a strict greater-than.
     */
    private const val TTL_MS = 600_000L
    /**
     * Each cache is capped separately, and pruneCacheLocked evicts the smallest fetchedAt first.
     */
    private const val MAX_CACHE_ITEMS = 220
    private const val MAX_CONCURRENT = 2
    /**
     * When the queue is full, the oldest queued task is removed to make room for the new one.
     */
    private const val MAX_QUEUE = 24

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    private val entryCache = HashMap<Int, EpgEntry>()
    private val guideCache = HashMap<Int, GuideCacheEntry>()
    /**
     * One fetch fills both callback maps, so a summary request and a guide request for the same
     * stream share a single network call.
     */
    private val pendingEntryCallbacks = HashMap<Int, MutableList<(EpgEntry?) -> Unit>>()
    private val pendingGuideCallbacks = HashMap<Int, MutableList<(List<EpgGuideItem>) -> Unit>>()

    private val queue = ArrayDeque<FetchTask>()
    /**
     * Mirrors the stream ids held in `queue`, so a duplicate check costs one set lookup instead of
     * a scan of the deque.
     */
    private val queuedStreamIds = HashSet<Int>()
    private val inFlightStreamIds = HashSet<Int>()
    /**
     * Counts fetches started but not yet finished; drainQueueLocked keeps it at or below
     * MAX_CONCURRENT.
     */
    private var activeCount = 0

    fun fetchAsync(streamId: Int, dns: String, user: String, pass: String, callback: (EpgEntry?) -> Unit) {
        // Invalid input is answered with null through the normal delivery path, without touching
        // the queue.
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postEntry(callback, null)
            return
        }

        // The cache is read under its own lock before the registration below, so a fresh hit never
        // queues work.
        val cached = getCached(streamId)
        if (cached != null) {
            postEntry(callback, cached)
            return
        }

        synchronized(lock) {
            val callbacks = pendingEntryCallbacks.getOrPut(streamId) { mutableListOf() }
            callbacks.add(callback)
            // If this stream is already queued or in flight, enqueueLocked ignores the task, and
            // the callback simply joins the existing wait.
            enqueueLocked(FetchTask(streamId, dns, user, pass))
        }
    }

    fun fetchGuideAsync(
        streamId: Int,
        dns: String,
        user: String,
        pass: String,
        callback: (List<EpgGuideItem>) -> Unit
    ) {
        // Same gatekeeping as fetchAsync, but an empty list stands in for null.
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postGuide(callback, emptyList())
            return
        }

        val cached = getCachedGuide(streamId)
        if (cached != null) {
            postGuide(callback, cached)
            return
        }

        synchronized(lock) {
            val callbacks = pendingGuideCallbacks.getOrPut(streamId) { mutableListOf() }
            callbacks.add(callback)
            enqueueLocked(FetchTask(streamId, dns, user, pass))
        }
    }

    fun getCached(streamId: Int): EpgEntry? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val entry = entryCache[streamId] ?: return null
            // An expired entry is removed when it is read, so stale data is dropped lazily rather
            // than by a timer.
            if (System.currentTimeMillis() - entry.fetchedAt > TTL_MS) {
                entryCache.remove(streamId)
                return null
            }
            return entry
        }
    }

    /**
     * Waiting callbacks are discarded without being called. A fetch already running still reaches
     * finishFetch later, and coerceAtLeast there stops activeCount going below zero.
     */
    fun clearCache() {
        synchronized(lock) {
            entryCache.clear()
            guideCache.clear()
            pendingEntryCallbacks.clear()
            pendingGuideCallbacks.clear()
            queue.clear()
            queuedStreamIds.clear()
            inFlightStreamIds.clear()
            activeCount = 0
        }
    }

    /**
     * Fraction of the current programme already elapsed. For example, start 1000, stop 5000 and
     * now 2000 gives 1000/4000 = 0.25. Times before start clamp to 0 and times after stop clamp to
     * 1.
     */
    fun getProgress(entry: EpgEntry?): Float {
        if (entry == null) return 0f
        val start = entry.startTimestamp
        val stop = entry.stopTimestamp
        if (start <= 0 || stop <= start) return 0f
        val now = System.currentTimeMillis()
        return ((now - start).toFloat() / (stop - start).toFloat()).coerceIn(0f, 1f)
    }

    private fun enqueueLocked(task: FetchTask) {
        if (task.streamId in queuedStreamIds || task.streamId in inFlightStreamIds) return
        // With 24 tasks queued, a 25th pushes out the task at the front, and that id is also
        // removed from queuedStreamIds.
        if (queue.size >= MAX_QUEUE) {
            val dropped = queue.removeFirst()
            queuedStreamIds.remove(dropped.streamId)
        }
        queue.addLast(task)
        queuedStreamIds.add(task.streamId)
        // Draining right away lets the new task start at once when fewer than MAX_CONCURRENT
        // fetches are active.
        drainQueueLocked()
    }

    private fun drainQueueLocked() {
        while (activeCount < MAX_CONCURRENT && queue.isNotEmpty()) {
            val task = queue.removeFirst()
            queuedStreamIds.remove(task.streamId)
            inFlightStreamIds.add(task.streamId)
            activeCount++
            startFetch(task)
        }
    }

    /**
     * Parse errors inside the transport callback and exceptions thrown by the call itself both end
     * in finishFetch with an empty list, so the slot is released in either case.
     */
    private fun startFetch(task: FetchTask) {
        try {
            EpgTransport.INSTANCE.fetchShortEpg(task.dns, task.user, task.pass, task.streamId) { json: String? ->
                val items = try {
                    parseGuideItems(json)
                } catch (_: Throwable) {
                    emptyList()
                }
                finishFetch(task.streamId, items)
            }
        } catch (_: Throwable) {
            finishFetch(task.streamId, emptyList())
        }
    }

    /**
     * Empty results are cached as well, so a fetch that produced nothing suppresses new fetches
     * for that stream until TTL_MS passes.
     */
    private fun finishFetch(streamId: Int, items: List<EpgGuideItem>) {
        val entry: EpgEntry?
        val guide: List<EpgGuideItem>
        val entryCallbacks: List<(EpgEntry?) -> Unit>
        val guideCallbacks: List<(List<EpgGuideItem>) -> Unit>
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // parseGuideItems already caps at 120; this keeps the same limit for any list passed
            // in.
            val normalized = items.take(120)
            guideCache[streamId] = GuideCacheEntry(normalized, now)
            // The placeholder entry makes getCached return non-null for a stream with no usable
            // programme, so callers are not refetching it in a loop.
            entryCache[streamId] = buildEntry(normalized, now) ?: EpgEntry(null, null, 0L, 0L, now)
            pruneCacheLocked()
            entry = entryCache[streamId]
            guide = guideCache[streamId]?.items.orEmpty()
            entryCallbacks = pendingEntryCallbacks.remove(streamId)?.toList().orEmpty()
            guideCallbacks = pendingGuideCallbacks.remove(streamId)?.toList().orEmpty()
            inFlightStreamIds.remove(streamId)
            activeCount = (activeCount - 1).coerceAtLeast(0)
            // Runs before the lock is released, so the freed slot goes to the next queued task
            // immediately.
            drainQueueLocked()
        }
        // Callbacks run only after the lock is released, so callback code never executes while the
        // cache lock is held.
        entryCallbacks.forEach { postEntry(it, entry) }
        guideCallbacks.forEach { postGuide(it, guide) }
    }

    private fun postEntry(callback: (EpgEntry?) -> Unit, entry: EpgEntry?) {
        // On the main thread the callback runs synchronously, possibly before fetchAsync returns.
        // Other threads post it to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(entry)
        } else {
            mainHandler.post { callback(entry) }
        }
    }

    private fun postGuide(callback: (List<EpgGuideItem>) -> Unit, items: List<EpgGuideItem>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(items)
        } else {
            mainHandler.post { callback(items) }
        }
    }

    /**
     * Each eviction scans the whole map with minByOrNull, and the loop repeats until the map is
     * back within MAX_CACHE_ITEMS.
     */
    private fun pruneCacheLocked() {
        while (entryCache.size > MAX_CACHE_ITEMS) {
            val oldest = entryCache.entries.minByOrNull { it.value.fetchedAt } ?: break
            entryCache.remove(oldest.key)
        }
        while (guideCache.size > MAX_CACHE_ITEMS) {
            val oldest = guideCache.entries.minByOrNull { it.value.fetchedAt } ?: break
            guideCache.remove(oldest.key)
        }
    }

    /**
     * Chooses the programme airing now, otherwise the first one starting later, otherwise the
     * first in the list. With items 10:00–11:00 and 11:00–12:00 at 10:30, current is the first
     * item and next is the second. At 9:00, the first item is chosen because it is the first
     * future one.
     */
    private fun buildEntry(items: List<EpgGuideItem>, fetchedAt: Long): EpgEntry? {
        if (items.isEmpty()) return null
        val now = System.currentTimeMillis()
        var currentIndex = items.indexOfFirst { item ->
            item.startTimestamp > 0 && item.stopTimestamp > item.startTimestamp &&
                now in item.startTimestamp until item.stopTimestamp
        }
        if (currentIndex < 0) {
            currentIndex = items.indexOfFirst { item -> item.startTimestamp > now }
                .takeIf { it >= 0 } ?: 0
        }
        // The item right after the chosen one becomes "next" and may be null at the end of the
        // list.
        val current = items.getOrNull(currentIndex) ?: return null
        val next = items.getOrNull(currentIndex + 1)
        return EpgEntry(
            currentProgram = current.title.takeIf { it.isNotBlank() },
            nextProgram = next?.title?.takeIf { it.isNotBlank() },
            startTimestamp = current.startTimestamp,
            stopTimestamp = current.stopTimestamp,
            fetchedAt = fetchedAt
        )
    }

    private fun getCachedGuide(streamId: Int): List<EpgGuideItem>? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val entry = guideCache[streamId] ?: return null
            if (System.currentTimeMillis() - entry.fetchedAt > TTL_MS) {
                guideCache.remove(streamId)
                return null
            }
            return entry.items
        }
    }

    /**
     * Accepts an object holding the array under one of three keys, or a bare array. Any other text
     * gives an empty list. Malformed JSON throws, and startFetch turns that into an empty result.
     */
    internal fun parseGuideItems(text: String?): List<EpgGuideItem> {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isBlank()) return emptyList()
        val arr = when {
            trimmed.startsWith("{") -> {
                val root = JSONObject(trimmed)
                root.optJSONArray("epg_listings")
                    ?: root.optJSONArray("epg")
                    ?: root.optJSONArray("data")
            }
            trimmed.startsWith("[") -> JSONArray(trimmed)
            else -> null
        } ?: return emptyList()
        val items = ArrayList<EpgGuideItem>(minOf(arr.length(), 120))
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val obj = arr.optJSONObject(i) ?: continue
            val rawTitle = firstNonBlank(
                obj.optString("title", ""),
                obj.optString("name", ""),
                obj.optString("programme", "")
            )
            // Titles may arrive Base64-encoded, and decodeMaybeBase64 falls back to the raw text
            // when decoding doesn't look like readable text.
            val title = decodeMaybeBase64(rawTitle)?.trim().orEmpty()
            if (title.isBlank()) continue
            val rawDesc = firstNonBlank(
                obj.optString("description", ""),
                obj.optString("desc", ""),
                obj.optString("plot", "")
            )
            val desc = decodeMaybeBase64(rawDesc)?.trim().orEmpty()
            val start = normalizeTimestamp(
                readLong(obj, "start_timestamp", "start", "start_time")
            )
            val stop = normalizeTimestamp(
                readLong(obj, "stop_timestamp", "stop", "end", "end_timestamp", "stop_time")
            )
            // Programmes without a positive start and a stop after that start are dropped, so
            // every stored item has a positive duration.
            if (start <= 0 || stop <= start) continue
            items.add(
                EpgGuideItem(
                    title.take(180),
                    desc.take(600),
                    start,
                    stop
                )
            )
        }
        // Sorting before take keeps the 120 earliest programmes, whatever order the source used.
        return items.sortedBy { it.startTimestamp }.take(120)
    }

    // Values below 100_000_000_000 are taken as seconds and converted to milliseconds.
    private fun normalizeTimestamp(timestamp: Long): Long {
        if (timestamp <= 0) return 0L
        // For example, 1_000_000_000 becomes 1_000_000_000_000, while a value already in
        // milliseconds passes through unchanged.
        return if (timestamp < 100_000_000_000L) timestamp * 1000L else timestamp
    }

    /**
     * Returns "" when every value is blank, and the caller's decode step then yields null, which
     * becomes an empty string.
     */
    private fun firstNonBlank(vararg values: String): String {
        for (value in values) {
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun decodeMaybeBase64(value: String?): String? {
        val raw = value ?: return null
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return null
        // Only text whose length is a multiple of 4 and that uses only Base64 characters is tried.
        // Ordinary words of the right length pass this test, so the checks after decoding decide
        // what is kept.
        if (cleaned.length % 4 != 0 || !cleaned.matches(Regex("^[A-Za-z0-9+/=]+$"))) {
            return cleaned
        }
        return runCatching {
            val decoded = String(Base64.decode(cleaned, Base64.DEFAULT), Charsets.UTF_8).trim()
            val hasBinaryGarbage = decoded.any { ch ->
                Character.isISOControl(ch) && ch != '\n' && ch != '\r' && ch != '\t'
            }
            // A decoded result that is blank or holds control characters other than newline,
            // carriage return or tab is rejected, and the trimmed input is returned instead.
            if (decoded.isBlank() || hasBinaryGarbage) cleaned else decoded
        }.getOrElse { cleaned }
    }

    /**
     * The first key holding a number or a numeric string wins. A non-numeric string falls through
     * to the next key, and fractional numbers are truncated by toLong.
     */
    private fun readLong(obj: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.opt(key)
            when (value) {
                is Number -> return value.toLong()
                is String -> value.trim().toLongOrNull()?.let { return it }
            }
        }
        return 0L
    }
}

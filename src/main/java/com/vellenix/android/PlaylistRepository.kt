/*
 * Loads two public M3U playlists over HTTP and turns them into channel entries, cards and category
 * lists for the UI. The raw playlist text is cached in shared preferences for six hours, and the
 * parsed entries are cached in memory. Every public function goes through getBrazilChannels or
 * getPortugueseChannels, which call fetchPlaylist and then parsePlaylist only while the in-memory
 * list is null or empty, so the first call for each playlist blocks on network I/O. cleanGroupName
 * and normalizeText make category and title matching ignore label prefixes, case and accents.
 */
package com.vellenix.android

import android.content.Context
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale

object PlaylistRepository {
    private const val CACHE_PREF = "public_m3u_cache"
    private const val CACHE_BODY_KEY_SUFFIX = "_body"
    private const val CACHE_AT_KEY_SUFFIX = "_at"
    /**
     * 1000 × 60 × 60 × 6 = 21,600,000 ms, which is six hours; fetchPlaylist compares it against
     * the age of the stored body.
     */
    private const val CACHE_TTL_MS = 1000L * 60 * 60 * 6

    private const val BR_PLAYLIST_URL = "https://iptv-org.github.io/iptv/countries/br.m3u"
    private const val PT_PLAYLIST_URL = "https://iptv-org.github.io/iptv/languages/por.m3u"
 
    @Volatile private var cachedBrazilChannels: List<PublicEntry>? = null
    @Volatile private var cachedPortugueseChannels: List<PublicEntry>? = null

    /**
     * One parsed playlist entry; logo and country hold "" when absent, and group is filled by
     * parsePlaylist's fallback.
     */
    private data class PublicEntry(
        val name: String,
        val logo: String,
        val url: String,
        val group: String,
        val country: String
    )

    private fun parseAttributes(line: String): MutableMap<String, String> {
        val map = HashMap<String, String>()
        /**
         * Matches key="value" pairs, so tvg-logo="a.png" group-title="News" gives keys tvg-logo
         * and group-title; keys are lowercased so later lookups use lowercase names, and a
         * repeated key keeps its last value.
         */
        val regex = Regex("([A-Za-z0-9_-]+)=\\\"([^\\\"]*)\\\"")
        for (match in regex.findAll(line)) {
            val key = match.groupValues[1].lowercase(Locale.US)
            val value = match.groupValues[2]
            map[key] = value
        }
        return map
    }

    /**
     * Counts entries per trimmed group in first-seen order, with blank groups counted as "Geral";
     * groups News, Sports, News, "" give News=2 at index 0, Sports=1 at 1 and Geral=1 at 2, with
     * ids prefix-0 to prefix-2, so ids shift whenever the playlist order changes.
     */
    private fun groupByCategory(entries: List<PublicEntry>, idPrefix: String): List<CatalogCategory> {
        val counts = linkedMapOf<String, Int>()
        for (item in entries) {
            val categoryName = item.group.trim().ifBlank { "Geral" }
            counts[categoryName] = (counts[categoryName] ?: 0) + 1
        }
        if (counts.isEmpty()) return emptyList()

        return counts.entries.mapIndexed { index, entry ->
            CatalogCategory(
                "$idPrefix-$index",
                entry.key,
                entry.value,
                index
            )
        }
    }
    
    /**
     * Cleans up group names that may come in "name: X | duration: 6 | logo:..." format.
     * Extracts only the actual category name.
     */
    private fun cleanGroupName(group: String): String {
        var cleaned = group.trim()
        
        // Check if it contains the pipe-separated key:value format
        if (cleaned.contains(":") && cleaned.contains("|")) {
            // Split by | and look for name:
            val parts = cleaned.split("|")
            // A part must start exactly with "name:", and a later match overwrites an earlier one;
            // "name: X | duration: 6" yields "X".
            for (part in parts) {
                if (part.startsWith("name:", ignoreCase = true)) {
                    cleaned = part.substringAfter(":").trim()
                }
            }
        } else if (cleaned.startsWith("name:", ignoreCase = true)) {
            // Simple case: just remove "name:" prefix
            cleaned = cleaned.substringAfter(":").trim()
        }
        
        // Remove common prefixes
        cleaned = cleaned
            .removePrefix("Grátis •")
            .removePrefix("Gratis •")
            .removePrefix("Grátis")
            .removePrefix("Gratis")
            .trim()
        
        // "Grátis • News" loses the bullet prefix and is trimmed to "News", which lets a "Grátis •
        // group" subtitle built by toChannelCardFor match a raw group again.
        return cleaned
    }

    /**
     * Returns the first argument that is non-blank after trimming, already trimmed; nulls and
     * all-blank input give "".
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isNotBlank()) return trimmed
        }
        return ""
    }

    /**
     * Because an empty list counts as a miss, a failed load is fetched again on every call instead
     * of being cached.
     */
    private fun getBrazilChannels(context: Context): List<PublicEntry> {
        val cached = cachedBrazilChannels
        if (!cached.isNullOrEmpty()) return cached

        val entries = parsePlaylist(fetchPlaylist(context, "br", BR_PLAYLIST_URL), tagBrazil = true)
        cachedBrazilChannels = entries
        return entries
    }

    /**
     * Uses the same caching scheme as getBrazilChannels for the Portuguese-language list, with
     * "Português" as the fallback group.
     */
    private fun getPortugueseChannels(context: Context): List<PublicEntry> {
        val cached = cachedPortugueseChannels
        if (!cached.isNullOrEmpty()) return cached

        val entries = parsePlaylist(fetchPlaylist(context, "por", PT_PLAYLIST_URL), tagBrazil = false)
        cachedPortugueseChannels = entries
        return entries
    }

    /**
     * Lowercases with the pt-BR locale, strips accents by NFD decomposition, then turns each run
     * of characters outside a-z0-9 into a single space; " São-Paulo TV!" becomes "sao paulo tv".
     * If normalization throws, the lowercased text is returned.
     */
    private fun normalizeText(input: String?): String {
        val raw = input?.trim().orEmpty().lowercase(Locale("pt", "BR"))
        if (raw.isBlank()) return ""

        return try {
            val decomposed = Normalizer.normalize(raw, Normalizer.Form.NFD)
            decomposed
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
        } catch (e: Exception) {
            raw
        }
    }

    /**
     * Each #EXTINF line sets the pending title and attributes, and the next line starting with
     * http consumes them. Other lines leave the pending state untouched, and a URL line with no
     * pending title is dropped.
     */
    private fun parsePlaylist(text: String, tagBrazil: Boolean): List<PublicEntry> {
        if (text.isBlank()) return emptyList()

        val results = mutableListOf<PublicEntry>()
        val seen = HashSet<String>()
        var pendingTitle = ""
        var pendingAttributes: Map<String, String> = emptyMap()

        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                pendingAttributes = parseAttributes(line)
                // The title is the text after the first comma, so #EXTINF:-1 tvg-id="a",Canal A
                // gives "Canal A"; a blank title falls back to tvg-name, then tvg-id.
                pendingTitle = (line.substringAfter(',', "").trim().ifBlank {
                    pendingAttributes["tvg-name"].orEmpty().trim()
                }.ifBlank {
                    pendingAttributes["tvg-id"].orEmpty().trim()
                })
                continue
            }

            if (line.startsWith("http", ignoreCase = true)) {
                val title = pendingTitle.trim()
                val url = line.trim()
                if (title.isBlank() || url.isBlank()) {
                    pendingTitle = ""
                    pendingAttributes = emptyMap()
                    continue
                }

                // The last argument is a fixed label per playlist, so group is never blank at this
                // point.
                val group = firstNonBlank(
                    pendingAttributes["group-title"],
                    pendingAttributes["group"],
                    if (tagBrazil) "Canais Brasil" else "Português"
                )
                val country = firstNonBlank(pendingAttributes["tvg-country"], pendingAttributes["country"])
                val logo = firstNonBlank(pendingAttributes["tvg-logo"], pendingAttributes["logo"])

                // The key is the normalized title plus the exact URL, so "Canal A" and "canal a"
                // with the same URL are kept once, as the first one; the same title with different
                // URLs gives separate entries.
                val key = normalizeText(title) + "|" + url
                if (seen.add(key)) {
                    results.add(
                        PublicEntry(
                            name = title,
                            logo = logo,
                            url = url,
                            group = group,
                            country = country
                        )
                    )
                }
                // Cleared after each URL so one #EXTINF line applies to one stream only.
                pendingTitle = ""
                pendingAttributes = emptyMap()
            }
        }

        return results
    }

    /**
     * A blank logo becomes an android.resource URI for the launcher foreground drawable, and the
     * subtitle is "Grátis • " plus the group.
     */
    private fun PublicEntry.toChannelCardFor(context: Context): MovieItem {
        val safeGroup = group.ifBlank { "Português" }
        return MovieItem(
            name,
            logo.ifBlank { "android.resource://${context.packageName}/${R.drawable.ic_launcher_foreground}" },
            url,
            "Grátis • $safeGroup",
            null
        )
    }

    /**
     * Keys are countryName plus a suffix, such as "br_body" and "br_at", and a missing timestamp
     * reads as 0, which is always older than the TTL. On a refetch, any failure returns the stale
     * body, which is "" if nothing was ever stored.
     */
    private fun fetchPlaylist(context: Context, countryName: String, sourceUrl: String): String {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE)
        val bodyKey = countryName + CACHE_BODY_KEY_SUFFIX
        val atKey = countryName + CACHE_AT_KEY_SUFFIX
        val cachedBody = prefs.getString(bodyKey, "") ?: ""
        val cachedAt = prefs.getLong(atKey, 0L)
        val now = System.currentTimeMillis()
        if (cachedBody.isNotBlank() && now - cachedAt < CACHE_TTL_MS) return cachedBody

        return try {
            val connection = (URL(sourceUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 15000
                setRequestProperty("User-Agent", "MegaFlix/1.0 Android")
            }
            // disconnect runs whether or not the read succeeds; on failure the error stream, if
            // present, is closed before the exception reaches the outer catch.
            val body = try {
                connection.inputStream.bufferedReader().use(BufferedReader::readText)
            } catch (e: Exception) {
                connection.errorStream?.close()
                throw e
            } finally {
                connection.disconnect()
            }
            // Only a body with the M3U header replaces the cache, so an HTML error page or an
            // empty reply keeps the older data.
            if (body.startsWith("#EXTM3U")) {
                prefs.edit().putString(bodyKey, body).putLong(atKey, now).apply()
                body
            } else {
                cachedBody
            }
        } catch (e: Exception) {
            cachedBody
        }
    }
    
    /**
     * Compares URLs exactly; parsePlaylist trims stored URLs, so only the argument needs trimming,
     * and the first match in playlist order wins.
     */
    fun findLiveChannel(context: Context, streamUrl: String): ChannelItem? {
        val cleanUrl = streamUrl.trim()
        if (cleanUrl.isBlank()) return null
        val found = getBrazilChannels(context).firstOrNull { it.url == cleanUrl } ?: return null
        return ChannelItem(found.name, found.logo, found.url, "", found.group.ifBlank { "Canais Brasil" }, 0)
    }

    /**
     * Matches when either normalized name contains the other; "Globo" finds "TV Globo HD". An
     * entry whose name normalizes to "" contains in every target, so it matches any query.
     */
    fun findMovieCard(context: Context, title: String): MovieItem? {
        val normalizedTarget = normalizeText(title)
        if (normalizedTarget.isBlank()) return null

        val found = getPortugueseChannels(context).firstOrNull { item ->
            val current = normalizeText(item.name)
            current == normalizedTarget || current.contains(normalizedTarget) || normalizedTarget.contains(current)
        } ?: return null

        return found.toChannelCardFor(context)
    }

    /**
     * The argument and each entry's group both pass through cleanGroupName before a
     * case-insensitive compare; a blank category returns every Brazil entry.
     */
    fun searchLiveChannels(context: Context, category: String): List<ChannelItem> {
        // Clean the category name before filtering
        val cleanedCategory = cleanGroupName(category)
        
        return getBrazilChannels(context)
            .filter { entry ->
                if (cleanedCategory.isBlank()) return@filter true
                cleanGroupName(entry.group).equals(cleanedCategory, ignoreCase = true)
            }
            .map { entry ->
                val safeLogo = entry.logo.ifBlank { "android.resource://${context.packageName}/${R.drawable.ic_up_channels}" }
                ChannelItem(entry.name, safeLogo, entry.url, "", entry.group.ifBlank { "Canais Brasil" }, 0)
            }
    }

    fun getLiveCategories(context: Context): List<CatalogCategory> {
        return groupByCategory(getBrazilChannels(context), "br-live")
    }

    /**
     * A negative offset becomes 0 and a limit below 1 becomes 1; offset 20 with limit 10 returns
     * matches 21 to 30.
     */
    fun searchMovies(context: Context, query: String, offset: Int, limit: Int): List<MovieItem> {
        // Clean the query category name before filtering
        val cleanedQuery = cleanGroupName(query)
        
        return getPortugueseChannels(context)
            .asSequence()
            .filter { 
                if (cleanedQuery.isBlank()) return@filter true
                cleanGroupName(it.group).equals(cleanedQuery, ignoreCase = true)
            }
            .drop(offset.coerceAtLeast(0))
            .take(limit.coerceAtLeast(1))
            .map { it.toChannelCardFor(context) }
            .toList()
    }

    fun getMovieCategories(context: Context): List<CatalogCategory> {
        return groupByCategory(getPortugueseChannels(context), "br-movies")
    }

    /**
     * shuffled() returns a new random order on each call, so repeated calls give different subsets
     * of at most max cards.
     */
    fun getMovieCards(context: Context, limit: Int): List<MovieItem> {
        val max = limit.coerceAtLeast(1)
        return getPortugueseChannels(context).shuffled()
            .take(max)
            .map { it.toChannelCardFor(context) }
    }

    fun getPortugueseCards(context: Context, limit: Int): List<MovieItem> {
        val max = limit.coerceAtLeast(1)
        return getPortugueseChannels(context)
            .take(max)
            .map { it.toChannelCardFor(context) }
    }

    /**
     * A query that normalizes to blank, such as "!!", falls back to the unfiltered list; unlike
     * searchLiveChannels, a blank logo is passed through as "".
     */
    fun searchLiveChannelsByTitle(context: Context, query: String): List<ChannelItem> {
        val normalizedQuery = normalizeText(query)
        if (normalizedQuery.isBlank()) {
            return searchLiveChannels(context, "")
        }

        return getBrazilChannels(context)
            .filter { entry ->
                val title = normalizeText(entry.name)
                val group = normalizeText(entry.group)
                title.contains(normalizedQuery) || group.contains(normalizedQuery)
            }
            .map { entry ->
                ChannelItem(entry.name, entry.logo, entry.url, "", entry.group.ifBlank { "Canais Brasil" }, 0)
            }
    }

    /**
     * A blank normalized query delegates to searchMovies with an empty category, which pages
     * through every entry.
     */
    fun searchMoviesByTitle(context: Context, query: String, offset: Int, limit: Int): List<MovieItem> {
        val normalizedQuery = normalizeText(query)
        if (normalizedQuery.isBlank()) {
            return searchMovies(context, "", offset, limit)
        }

        return getPortugueseChannels(context)
            .asSequence()
            .filter { entry ->
                val title = normalizeText(entry.name)
                val group = normalizeText(entry.group)
                title.contains(normalizedQuery) || group.contains(normalizedQuery)
            }
            .drop(offset.coerceAtLeast(0))
            .take(limit.coerceAtLeast(1))
            .map { it.toChannelCardFor(context) }
            .toList()
    }
}

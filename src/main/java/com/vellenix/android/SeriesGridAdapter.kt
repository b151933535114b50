/*
 * Grid adapter for series cards that shows a title, rating and poster, and opens a details screen
 * on tap. Items arrive only through addItems, which runs them through SportsFilter, drops repeated
 * series, prefetches the new posters and refreshes the grid. getView binds a recycled holder and
 * loads the poster. When the URL is not valid, it asks PosterRepair, whose answer is kept in
 * loadedPosterUrls for later binds and for openSeriesDetails.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class SeriesGridAdapter(
    private val activity: Activity,
    items: List<SeriesItem>
) : BaseAdapter() {
    private val items = mutableListOf<SeriesItem>()
    /**
     * Holds the keys from buildItemKey for every item accepted since the last clearItems. addItems
     * relies on add() returning false to drop repeats.
     */
    private val seenSeriesKeys = HashSet<String>()
    /**
     * Caches generated ratings. getView passes the series name as the key, so series that share a
     * name also share a generated rating.
     */
    private val ratingLookup = HashMap<String, String>()
    /**
     * Holds poster URLs found by PosterRepair, keyed by cache key. It is written from the repair
     * callback and read during binds and clicks; only non-blank values are stored.
     */
    private val loadedPosterUrls = ConcurrentHashMap<String, String>()
    /**
     * Holds the cache keys with a PosterRepair request outstanding, so rebinding a card does not
     * send a second request for the same poster.
     */
    private val requestedPosterLookups = Collections.synchronizedSet(HashSet<String>())

    companion object {
        private fun buildSeriesCacheKey(item: SeriesItem): String {
            return PosterImageLoader.buildKey("series", item.seriesId, item.nome, item.category)
        }
    }

    private data class ViewHolder(
        val image: ImageView,
        val title: TextView,
        val rating: TextView,
        var item: SeriesItem? = null,
        var cacheKey: String = ""
    )

    init {
        addItems(items)
    }

    /**
     * A positive rating is shown with one decimal, e.g. 7.84 becomes "⭐ 7.8". A null, zero or
     * negative rating gets a value from 6.0 up to 9.5 that stays fixed per key, because Random is
     * seeded with the key's hashCode.
     */
    private fun formatRating(itemKey: String, rawRating: Float?): String {
        if (rawRating != null && rawRating > 0f) {
            return String.format("⭐ %.1f", rawRating)
        }
        return ratingLookup.getOrPut(itemKey) {
            // Stable pseudo-rating seeded by the key
            String.format("⭐ %.1f", Random(itemKey.hashCode()).nextDouble(6.0, 9.5))
        }
    }

    /**
     * Builds the identity used for de-duplication and item ids. It is the trimmed seriesId when
     * present; otherwise, e.g. name " Dark " and category "Drama" give "dark|drama".
     */
    private fun buildItemKey(item: SeriesItem): String {
        val idKey = item.seriesId.trim()
        if (idKey.isNotEmpty()) return idKey
        return "${item.nome.trim().lowercase(Locale.ROOT)}|${item.category.trim().lowercase(Locale.ROOT)}"
    }

    private fun prefetchPosters(sourceItems: List<SeriesItem>) {
        // Prefetches only the first prefetchLimit items of this batch, each paired with the same
        // cache key that getView later passes to loadInto.
        val prefetchLimit = DeviceUtils.prefetchLimit(activity)
        val prefetchItems = sourceItems
            .take(prefetchLimit)
            .map { it.logo to buildSeriesCacheKey(it) }
        PosterImageLoader.prefetch(activity, prefetchItems, prefetchLimit)
    }

    fun addItems(newItems: List<SeriesItem>) {
        if (newItems.isEmpty()) return
        val previousCount = items.size
        val addedItems = ArrayList<SeriesItem>(newItems.size)
        // Drops repeats both inside the batch and against earlier batches; the first item with a
        // given key is kept.
        SportsFilter.INSTANCE.filterEvents(newItems).forEach { item ->
            val key = buildItemKey(item)
            if (key.isNotBlank() && seenSeriesKeys.add(key)) {
                items.add(item)
                addedItems.add(item)
            }
        }
        if (items.size > previousCount) {
            prefetchPosters(addedItems)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): SeriesItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Derives ids from the item key rather than the position, matching hasStableIds; an
        // out-of-range position falls back to the position itself.
        return items.getOrNull(position)?.let { buildItemKey(it).hashCode().toLong() } ?: position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        val reusedHolder = convertView?.tag as? ViewHolder
        if (convertView != null && reusedHolder != null) {
            view = convertView
            holder = reusedHolder
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.item_series_card, parent, false)
            FocusDisabler.INSTANCE.disableViewFocus(view)
            holder = ViewHolder(
                image = view.findViewById(R.id.seriesImage),
                title = view.findViewById(R.id.seriesTitle),
                rating = view.findViewById(R.id.seriesRating)
            )
            view.tag = holder
            // The listener is set once per inflated view and reads holder.item at click time, so a
            // recycled card opens the item it currently shows.
            view.setOnClickListener {
                openSeriesDetails(holder)
            }
        }

        val item = items.getOrNull(position)
        holder.item = item
        // An out-of-range position gets an empty placeholder card, and clearing the tag stops
        // pending poster callbacks from drawing into it.
        if (item == null) {
            holder.cacheKey = ""
            holder.title.text = ""
            holder.rating.text = ""
            holder.image.setImageResource(R.drawable.poster_placeholder)
            holder.image.setTag(R.id.seriesImage, null)
            return view
        }

        PosterImageLoader.bindTitle(holder.title, item.nome)
        holder.rating.text = formatRating(item.nome, item.tmdbRating)
        val cacheKey = buildSeriesCacheKey(item)
        holder.cacheKey = cacheKey
        // The tag records which item currently owns this ImageView; the repair callback checks it
        // before loading.
        holder.image.setTag(R.id.seriesImage, cacheKey)
        val resolvedPosterUrl = loadedPosterUrls[cacheKey]
        val imageUrl = when {
            !resolvedPosterUrl.isNullOrBlank() -> resolvedPosterUrl
            else -> PosterUrlResolver.INSTANCE.resolveImageUrl(activity, item.logo, null)
        }
        PosterImageLoader.loadInto(activity, holder.image, imageUrl, cacheKey)

        // Requests a poster only when the resolved URL is not valid and no request for this key is
        // outstanding.
        if (!PosterUrlResolver.INSTANCE.isValidUrl(imageUrl) && requestedPosterLookups.add(cacheKey)) {
            PosterRepair.INSTANCE.requestSeriesPoster(
                activity,
                item.nome,
                item.seriesId,
                item.category,
                item.logo
            ) { resolvedUrl ->
                requestedPosterLookups.remove(cacheKey)
                // The pending mark has already been cleared at this point, so a blank result lets
                // a later bind of the same item ask again.
                try {
                    if (!resolvedUrl.isNullOrBlank()) {
                        loadedPosterUrls[cacheKey] = resolvedUrl
                    }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val currentKey = holder.image.getTag(R.id.seriesImage)
                        // Draws only if the view was not rebound to another item while the lookup
                        // ran.
                        if (currentKey == cacheKey && !resolvedUrl.isNullOrBlank()) {
                            PosterImageLoader.loadInto(activity, holder.image, resolvedUrl, cacheKey)
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }

        return view
    }

    private fun openSeriesDetails(holder: ViewHolder) {
        try {
            val item = holder.item ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val cacheKey = holder.cacheKey.ifBlank { buildSeriesCacheKey(item) }
            val intent = Intent(activity, SeriesDetailsActivity::class.java).apply {
                if (item.seriesId.isNotBlank()) {
                    putExtra("series_id", item.seriesId)
                }
                putExtra("serie", item.nome)
                putExtra("poster", loadedPosterUrls[cacheKey] ?: PosterUrlResolver.INSTANCE.resolveImageUrl(activity, item.logo, null))
                putExtra("category", item.category)
            }
            GuestAccess.startActivityGuarded(activity, intent)
        } catch (_: Exception) {
        }
    }

    /**
     * After this, the same series can be added again, because seenSeriesKeys is emptied too;
     * ratingLookup is kept.
     */
    fun clearItems() {
        items.clear()
        seenSeriesKeys.clear()
        loadedPosterUrls.clear()
        requestedPosterLookups.clear()
        notifyDataSetChanged()
    }
}

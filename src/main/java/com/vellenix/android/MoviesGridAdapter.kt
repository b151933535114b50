/*
 * Feeds a poster grid: addMovies removes duplicates by URL (or by name and category) and
 * prefetches the new posters, and getView binds title, rating and poster to recycled views. Poster
 * URLs that PosterUrlResolver rejects are sent to PosterRepair once per key; a repaired URL is
 * stored in logoCache and loaded only if the view still shows that movie. Tapping a cell opens
 * MovieDetailsActivity through GuestAccess with the movie's details and best known poster.
 * seenKeys mirrors items, loadingKeys tracks repairs in progress, and ratingCache keeps the
 * derived ratings per title.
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
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class MoviesGridAdapter(
    private val activity: Activity,
    movies: List<MovieItem>?
) : BaseAdapter() {

    private val items = ArrayList<MovieItem>()
    /**
     * Keys of everything in items; clear() resets both together.
     */
    private val seenKeys = HashSet<String>()

    private val ratingCache = HashMap<String, String>()
    /**
     * Concurrent map from poster key to a repaired URL, written from repair callbacks.
     */
    private val logoCache = ConcurrentHashMap<String, String>()
    /**
     * Poster keys with a repair in progress; when add returns false, no second request is made.
     */
    private val loadingKeys: MutableSet<String> = Collections.synchronizedSet(HashSet())

    init {
        addMovies(movies ?: emptyList())
    }

    private data class ViewHolder(
        val image: ImageView,
        val title: TextView,
        val rating: TextView,
        var item: MovieItem? = null,
        var cacheKey: String = ""
    )

    fun addMovies(movies: List<MovieItem>) {
        if (movies.isEmpty()) return

        val oldSize = items.size
        val fresh = mutableListOf<MovieItem>()

        /**
         * Items pass through filterGames first; duplicates within the batch or from earlier
         * batches are skipped, so a repeated page adds nothing and triggers no notify.
         */
        for (movie in SportsFilter.INSTANCE.filterGames(movies)) {
            val key = movieKey(movie)
            if (key.isBlank()) continue
            if (!seenKeys.add(key)) continue

            items.add(movie)
            fresh.add(movie)
        }

        if (items.size > oldSize) {
            prefetchPosters(fresh)
            notifyDataSetChanged()
        }
    }

    private fun prefetchPosters(movies: List<MovieItem>) {
        // Only the first posterPrefetchCount of the new movies are prefetched.
        val count = DeviceUtils.posterPrefetchCount(activity)

        PosterImageLoader.prefetch(
            activity,
            movies.take(count).map { movie ->
                movie.logo to posterKey(movie)
            },
            count
        )
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MovieItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long {
        val movie = items.getOrNull(position) ?: return position.toLong()
        // Ids come from the deduplication key, so they stay the same as pages are appended, which
        // hasStableIds relies on.
        return movieKey(movie).hashCode().toLong()
    }

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val holder: ViewHolder

        // A convertView without a ViewHolder tag is not reused.
        if (convertView != null && convertView.tag is ViewHolder) {
            view = convertView
            holder = view.tag as ViewHolder
        } else {
            view = LayoutInflater.from(activity).inflate(StringResIds.item_movie_grid, parent, false)
            FocusDisabler.INSTANCE.disableViewFocus(view)
            holder = ViewHolder(
                view.findViewById(ViewIds.poster_image),
                view.findViewById(ViewIds.title),
                view.findViewById(ViewIds.rating)
            )

            view.tag = holder
            // Attached once per view, the listener reads holder.item at click time, so it opens
            // whichever movie is bound then.
            view.setOnClickListener {
                try {
                    val movie = holder.item ?: return@setOnClickListener
                    if (activity.isFinishing || activity.isDestroyed) return@setOnClickListener

                    // Prefers the key stored at bind time; a repaired URL in logoCache wins over
                    // the resolved original logo.
                    val cacheKey = holder.cacheKey.takeIf { it.isNotBlank() }
                        ?: posterKey(movie)

                    val intent = Intent(activity, MovieDetailsActivity::class.java)
                    intent.putExtra(INTENT_TITLE, movie.name)
                    intent.putExtra(INTENT_URL, movie.url)
                    intent.putExtra(
                        INTENT_LOGO,
                        logoCache[cacheKey] ?: PosterUrlResolver.INSTANCE.resolveImageUrl(activity, movie.logo, null)
                    )
                    intent.putExtra(INTENT_CATEGORY, movie.category)
                    intent.putExtra(INTENT_GUEST_FREE, GuestAccess.isFreeChannel(movie))
                    GuestAccess.startActivityGuarded(activity, intent)
                } catch (_: Exception) {
                }
            }
        }

        val movie = items.getOrNull(position)
        holder.item = movie

        if (movie == null) {
            holder.cacheKey = ""
            holder.title.text = ""
            holder.rating.text = ""
            holder.image.setImageResource(R.drawable.ic_poster_placeholder)
            // This keyed tag records which poster key the image shows; clearing it makes pending
            // repairs skip this view.
            holder.image.setTag(ViewIds.poster_image, null)
            return view
        }

        PosterImageLoader.bindTitle(holder.title, movie.name)
        holder.rating.text = ratingText(movie.name, movie.tmdbRating)

        val cacheKey = posterKey(movie)
        holder.cacheKey = cacheKey
        holder.image.setTag(ViewIds.poster_image, cacheKey)

        // A repaired URL is used when it is present and non-blank; otherwise the original logo is
        // resolved.
        val loadedUrl = if (logoCache.containsKey(cacheKey)) {
            logoCache[cacheKey]?.takeIf { !it.isBlank() }
                ?: PosterUrlResolver.INSTANCE.resolveImageUrl(activity, movie.logo, null)
        } else {
            PosterUrlResolver.INSTANCE.resolveImageUrl(activity, movie.logo, null)
        }

        PosterImageLoader.loadInto(activity, holder.image, loadedUrl, cacheKey)

        // Without a usable poster URL, ask for a replacement once per key and rebind if the view still shows it.
        if (!PosterUrlResolver.INSTANCE.isValidUrl(loadedUrl) && loadingKeys.add(cacheKey)) {
            PosterRepair.INSTANCE.requestMoviePoster(
                activity,
                movie.name,
                movie.url,
                movie.category,
                movie.logo
            ) { resolved ->
                loadingKeys.remove(cacheKey)

                try {
                    if (!resolved.isNullOrBlank()) {
                        logoCache[cacheKey] = resolved
                    }

                    if (activity.isFinishing || activity.isDestroyed) return@requestMoviePoster
                    // If the keyed tag changed, the view was recycled for another movie; the URL
                    // stays in logoCache for when this movie is bound again.
                    if (holder.image.getTag(ViewIds.poster_image) != cacheKey) return@requestMoviePoster
                    if (resolved.isNullOrBlank()) return@requestMoviePoster

                    PosterImageLoader.loadInto(activity, holder.image, resolved, cacheKey)
                } catch (_: Exception) {
                }
            }
        }

        return view
    }

    /**
     * Resets deduplication and repair state together with the items, so the same movies can be
     * added again.
     */
    fun clear() {
        items.clear()
        seenKeys.clear()
        logoCache.clear()
        loadingKeys.clear()
        notifyDataSetChanged()
    }

    /**
     * Example: with a blank URL, name " Alpha " and category "Ação" give "alpha|ação".
     */
    private fun movieKey(movie: MovieItem): String {
        val url = movie.url.trim()
        return if (!url.isBlank()) {
            url
        } else {
            "${
                movie.name.trim().lowercase(Locale.ROOT)
            }|${
                movie.category.trim().lowercase(Locale.ROOT)
            }"
        }
    }

    /**
     * The same key PosterImageLoader uses for its cached file, built from URL, name and category.
     */
    private fun posterKey(movie: MovieItem): String {
        return PosterImageLoader.buildKey(
            KEY_PREFIX,
            movie.url,
            movie.name,
            movie.category
        )
    }

    /**
     * Positive ratings are shown with one decimal. Otherwise a value in [6.0, 9.5) is drawn from a
     * Random seeded with the title's hashCode, so a title always gets the same figure, and the
     * text is cached by title; String.format uses the default locale, so the decimal mark may be a
     * comma.
     */
    private fun ratingText(key: String, rating: Float?): String {
        return when {
            rating != null && rating > 0f -> String.format("⭐ %.1f", rating)

            ratingCache.containsKey(key) -> ratingCache[key] ?: ""

            // Without a rating, a stable pseudo-rating is derived from the title.
            else -> {
                val value = Random(key.hashCode()).nextDouble(6.0, 9.5)
                String.format("⭐ %.1f", value).also { ratingCache[key] = it }
            }
        }
    }

    companion object {
        private const val KEY_PREFIX = "movie"
        private const val INTENT_TITLE = "title"
        private const val INTENT_URL = "url"
        private const val INTENT_LOGO = "logo"
        private const val INTENT_CATEGORY = "category"
        private const val INTENT_GUEST_FREE = "guest_free"
    }
}

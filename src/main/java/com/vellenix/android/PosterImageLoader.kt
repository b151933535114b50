/*
 * Loads poster images into ImageViews through Glide and lays out poster grids. loadInto resolves
 * the URL with PosterUrlResolver, prefers a file from PosterCache under a key the caller provides,
 * and after starting the request asks PosterCache to download a missing file so later binds can
 * use it. prefetch fills that same cache ahead of display, buildKey makes the keys both paths
 * share, and buildRequestOptions sets size, crop, rounding and caching for each request.
 * configureGrid picks 3 or 4 columns from the screen width.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.Locale

object PosterImageLoader {
    fun loadInto(
        context: Context,
        view: ImageView,
        url: String?,
        id: String?,
        placeholder: Int = R.drawable.ic_poster_placeholder,
        width: Int? = null,
        height: Int? = null
    ) {
        // Glide refuses loads for a destroyed activity, so a finishing one returns here.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return

        val loadUrl = PosterUrlResolver.INSTANCE.resolveImageUrl(context, url, null)

        // The key is the trimmed id, then the resolved URL, then a fixed fallback, so posters with
        // neither share one key.
        val key = id.orEmpty()
            .trim()
            .takeIf { it.isNotBlank() }
            ?: loadUrl.ifBlank { "poster_fallback" }

        val cachedFile = try {
            PosterCache.INSTANCE.getCachedFile(context.applicationContext, key)
        } catch (_: Exception) {
            null
        }

        // Prefer a cached poster file, then the remote URL with browser-like headers, else the placeholder.
        val model = when {
            isCachedFile(cachedFile) -> cachedFile
            isRemoteUrl(loadUrl) -> GlideUrl(
                loadUrl,
                LazyHeaders.Builder()
                    .addHeader(HTTP_HEADER_USER_AGENT, IMAGE_USER_AGENT)
                    .addHeader(HTTP_HEADER_ACCEPT, IMAGE_ACCEPT_HEADER)
                    .build()
            )
            else -> placeholder
        }

        // If the last bind used the same key and model, the request is already in place and is not
        // restarted; this uses the plain view tag, separate from keyed tags callers set.
        val modelTag = "poster:model:$key|$model"
        if (view.tag == modelTag) return

        view.tag = modelTag
        view.scaleType = ImageView.ScaleType.CENTER_CROP

        try {
            Glide.with(view)
                .load(model)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .apply(buildRequestOptions(context, view, width, height))
                .into(view)
        } catch (_: Exception) {
        }

        // A remote poster with no usable cached file is also downloaded into PosterCache under the
        // key.
        if (!isCachedFile(cachedFile) && isRemoteUrl(loadUrl)) {
            try {
                PosterCache.INSTANCE.prefetch(context.applicationContext, loadUrl, key)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Entries are resolved lazily and filtered before take, so at most limit valid remote entries
     * are prefetched and the rest are never resolved.
     */
    fun prefetch(context: Context, urlsWithIds: List<Pair<String?, String?>>, limit: Int = 12) {
        urlsWithIds
            .asSequence()
            .map { (url, id) -> PosterUrlResolver.INSTANCE.resolveImageUrl(context, url, null) to id }
            .filter { (url, id) -> isRemoteUrl(url) && !id.isNullOrBlank() }
            .take(limit)
            .forEach { (url, id) ->
                try {
                    PosterCache.INSTANCE.prefetch(context.applicationContext, url, id!!)
                } catch (_: Exception) {
                }
            }
    }

    /**
     * Example: buildKey("movie", " A ", null, "B") gives "movie|a||b"; lowercasing uses the device
     * locale.
     */
    fun buildKey(type: String, vararg parts: String?): String {
        return type + "|" + parts.joinToString("|") { part ->
            part.orEmpty().trim().lowercase(Locale.getDefault())
        }
    }

    /**
     * Removes any four-digit number in parentheses and collapses whitespace: "Filme  (1234) X"
     * becomes "Filme X"; blank input gives "Sem título".
     */
    fun cleanTitle(value: String?): String {
        return value
            .orEmpty()
            .replace(Regex("\\(\\d{4}\\)"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { "Sem título" }
    }

    fun bindTitle(view: TextView?, value: String?) {
        if (view == null) return
        view.text = cleanTitle(value)
        // Left unselected, so a marquee title does not scroll.
        view.isSelected = false
    }

    /**
     * Example: a 1920 px screen at density 2 is 960 dp, past the 520 dp threshold, so 4 columns;
     * with 32 px side padding and 16 px spacing the usable width is 1920 - 64 - 48 = 1808, giving
     * 452 px columns, above the 96 dp (192 px) minimum.
     */
    fun configureGrid(context: Context, grid: GridView) {
        val res = context.resources
        val metrics = res.displayMetrics

        val screenWidthDp = metrics.widthPixels / metrics.density
        val columns = if (screenWidthDp >= TV_COLUMN_WIDTH_THRESHOLD_DP) TV_COLUMNS else PHONE_COLUMNS

        val spacing = res.getDimensionPixelSize(R.dimen.poster_grid_spacing)
        val padH = res.getDimensionPixelSize(R.dimen.poster_grid_padding_h)
        val padTopDimenRes = R.dimen.poster_grid_padding_top
        val padTop = res.getDimensionPixelSize(padTopDimenRes)
        val padBottom = res.getDimensionPixelSize(R.dimen.poster_grid_padding_bottom)

        val minWidthDp = DefaultDimens.DimenMinWidthDp
        val usableWidth = metrics.widthPixels - padH * 2 - spacing * (columns - 1)
        val columnWidth = maxOf((minWidthDp * metrics.density).toInt(), usableWidth / columns)

        grid.numColumns = columns
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.columnWidth = columnWidth
        grid.horizontalSpacing = spacing
        grid.verticalSpacing = spacing
        grid.setPadding(padH, padTop, padH, padBottom)
        grid.clipToPadding = false
        grid.isVerticalScrollBarEnabled = false
        grid.cacheColorHint = 0
        grid.setDrawSelectorOnTop(true)
        grid.overScrollMode = View.OVER_SCROLL_NEVER
    }

    private fun isRemoteUrl(url: String): Boolean = PosterUrlResolver.INSTANCE.isValidUrl(url)

    fun getPaddingHorizontal(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.poster_padding_horizontal)

    fun getPaddingVertical(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.poster_padding_vertical)

    fun getSpacing(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.poster_spacing)

    fun getMinPosterWidth(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.poster_min_width)

    fun getDefaultWidth(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.poster_default_width)

    /**
     * Width and height come from the arguments, then the view's measured size, then dimension
     * resources, and are clamped between 80 x 120 and DeviceUtils.maxPosterSize; RGB_565 uses 2
     * bytes per pixel instead of 4, and the corner radius reuses the poster spacing dimension.
     */
    fun buildRequestOptions(
        context: Context,
        view: ImageView?,
        width: Int?,
        height: Int?
    ): RequestOptions {
        val targetWidth = when {
            width != null && width > 0 -> width
            view?.width ?: 0 > 0 -> view!!.width
            else -> getDefaultWidth(context)
        }

        val targetHeight = when {
            height != null && height > 0 -> height
            view?.height ?: 0 > 0 -> view!!.height
            else -> getMinPosterWidth(context)
        }

        val screenBounds = DeviceUtils.maxPosterSize(context)
        val maxWidth = screenBounds.first
        val maxHeight = screenBounds.second

        return RequestOptions()
            .override(
                targetWidth.coerceIn(MIN_SAFE_POSTER_WIDTH, maxWidth),
                targetHeight.coerceIn(MIN_SAFE_POSTER_HEIGHT, maxHeight)
            )
            .transform(CenterCrop(), RoundedCorners(getSpacing(context)))
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    private fun isCachedFile(file: File?): Boolean {
        return try {
            // A file of 1400 bytes or less counts as missing, so loadInto uses the URL and
            // prefetches again.
            file != null && file.exists() && file.length() > MIN_CACHE_FILE_BYTES
        } catch (_: Exception) {
            false
        }
    }

    private const val PHONE_COLUMNS = 3
    private const val TV_COLUMNS = 4
    private const val TV_COLUMN_WIDTH_THRESHOLD_DP = 520f

    private const val MIN_CACHE_FILE_BYTES = 1400L
    private const val HTTP_HEADER_USER_AGENT = "User-Agent"
    private const val HTTP_HEADER_ACCEPT = "Accept"
    private const val IMAGE_ACCEPT_HEADER = "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"
    private const val IMAGE_USER_AGENT = "Mozilla/5.0 (Linux; Android 9; EXAMPLEBOX) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"

    private const val MIN_SAFE_POSTER_WIDTH = 80
    private const val MIN_SAFE_POSTER_HEIGHT = 120

    private object DefaultDimens {
        val DimenMinWidthDp = 96f
    }
}

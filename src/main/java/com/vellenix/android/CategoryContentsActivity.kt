/*
 * Shows the movies or series of one catalog category in a grid that loads page by page as the user
 * scrolls. onCreate reads the category from the Intent, binds the views and calls resetAndLoad for
 * the first page. Each page is fetched on a single background thread in loadNextPage and applied
 * on the main thread in deliverResult. The loading flag allows one fetch at a time, and
 * requestSequence drops results from fetches that a reset or onDestroy has made stale. While the
 * catalog is still being prepared, an empty first page is retried after a short delay.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CategoryContentsActivity : Activity() {
    /**
     * Set in onDestroy and checked by the scroll listener, loadNextPage, deliverResult and the
     * delayed retry, so no work runs after teardown.
     */
    private var destroyed = false

    private lateinit var btnPerfil: ImageView
    private lateinit var btnSearch: ImageView
    private lateinit var gridContent: GridView
    private lateinit var subtitleView: TextView
    private lateinit var titleView: TextView

    /**
     * Start index of the next page to fetch; only deliverResult advances it.
     */
    private var offset = 0
    /**
     * True while a fetch is in flight. loadNextPage sets it with compareAndSet, and every path
     * through deliverResult clears it.
     */
    private val loading = AtomicBoolean(false)
    /**
     * A single worker thread, so page fetches run one after another and off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var logoTop: ImageView
    /**
     * Replaced by DeviceUtils.gridPageSize before the first load; both the offsets and the
     * end-of-data test depend on it.
     */
    private var pageSize = 48
    private var hasMore = true
    /**
     * Counts retries of an empty first page while the catalog is not ready; capped at 3 and reset
     * by resetAndLoad.
     */
    private var retryCount = 0
    private var category = ""
    private var categoryKey = ""
    private var screenTitle = ""
    /**
     * Generation number for requests. resetAndLoad and onDestroy increment it, and a result
     * carrying an older number is discarded.
     */
    private val requestSequence = AtomicInteger(0)
    private var movieAdapter: MoviesGridAdapter? = null
    private var seriesAdapter: SeriesGridAdapter? = null
    /**
     * "series" selects the series adapter and repository call; any other value is handled as
     * movies.
     */
    private var contentType = "movie"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")
        setContentView(R.layout.activity_category_contents)
        AccentTheme.applyBlackBackground(this, ViewIds.rootLayout)

        // Lê o tipo de conteúdo e a categoria recebidos pela Intent.
        contentType = intent.getStringExtra("content_type") ?: "movie"
        category = intent.getStringExtra("category") ?: ""
        // Without a category_key extra, the key is built from category_id, the category name, 0
        // and Int.MAX_VALUE.
        categoryKey = intent.getStringExtra("category_key") ?: CatalogCategory(intent.getStringExtra("category_id") ?: "", category, 0, Int.MAX_VALUE).buildKey()
        screenTitle = intent.getStringExtra("screen_title") ?: category

        // No modo convidado, séries não são abertas.
        if (GuestAccess.isGuestMode(this) && contentType.equals("series", true)) {
            GuestAccess.showPremiumDialog(this, true)
            // Returning here skips binding the views and listeners and the first load, so nothing
            // is fetched.
            return
        }

        titleView = findViewById(ViewIds.txtTitle)
        subtitleView = findViewById(ViewIds.txtSubtitle)
        logoTop = findViewById(ViewIds.logoTop)
        btnPerfil = findViewById(ViewIds.btnPerfil)
        btnSearch = findViewById(ViewIds.btnSearch)
        gridContent = findViewById(ViewIds.gridContent)
        val rootLayout = findViewById<View>(ViewIds.rootLayout)
        val header = findViewById<View>(ViewIds.header)

        // Aplica os insets das barras do sistema ao layout raiz e ao cabeçalho.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            rootLayout.setPadding(0, safeInsets.top, 0, 0)
            // The header is 64dp plus the bottom inset, and that inset is also its bottom padding.
            // At density 2.0 with a 48px inset, the height is 128 + 48 = 176px.
            header.layoutParams = header.layoutParams.apply { height = dpToPx(64) + safeInsets.bottom }
            header.setPadding(0, 0, 0, safeInsets.bottom)
            insets
        }
        ImageLoader2.instance.loadIcon(this, logoTop, PanelApi.getImageUrl("logo.png"), 72)
        titleView.text = if (screenTitle.isBlank()) "Categoria" else screenTitle
        subtitleView.text = if (contentType == "series")
            "Todos os episódios e temporadas disponíveis nessa categoria"
        else
            "Todos os filmes disponíveis nessa categoria"

        btnPerfil.setOnClickListener { openConfig(it) }
        // The search button only closes this screen.
        btnSearch.setOnClickListener { onBackPressed() }

        PosterImageLoader.configureGrid(this, gridContent)
        pageSize = DeviceUtils.gridPageSize(this)
        gridContent.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Skips the check while a fetch is running, after the last page, or before any
                // item exists.
                if (destroyed || loading.get() || !hasMore || totalItemCount <= 0) return
                // Prefetches when the visible range comes within 8 items of the end. With 48
                // items, first 30 and 12 visible, 42 >= 40 triggers a load under the current
                // sequence number.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 8) loadNextPage(requestSequence.get())
            }
        })

        resetAndLoad()

        bindClickListeners()
        applyTheme(if (contentType == "series") ViewIds.navSeries else ViewIds.navMovies)
    }

    /**
     * Truncates, so 64dp at density 2.625 gives 168px.
     */
    private fun dpToPx(value: Int): Int {
        val density = resources.displayMetrics.density
        return (value * density).toInt()
    }

    /**
     * Installs a fresh empty adapter for the content type and resets the paging state. The new
     * sequence number makes any result still in flight stale.
     */
    private fun resetAndLoad() {
        if (contentType == "series") {
            seriesAdapter = SeriesGridAdapter(this, emptyList())
            gridContent.adapter = seriesAdapter
        } else {
            movieAdapter = MoviesGridAdapter(this, emptyList())
            gridContent.adapter = movieAdapter
        }

        offset = 0
        hasMore = true
        retryCount = 0
        subtitleView.text = "Carregando..."
        val request = requestSequence.incrementAndGet()
        loadNextPage(request)
    }

    private fun loadNextPage(request: Int) {
        // Paginação por offset/limit; só a requisição mais recente é aplicada.
        if (destroyed || !hasMore || !loading.compareAndSet(false, true)) return
        // The offset is captured on the main thread, so the worker and deliverResult agree on
        // which page this is.
        val requestOffset = offset
        executor.execute {
            val repo = CatalogRepository(this)
            val raw = try {
                if (contentType == "series") repo.getSeriesByCategory(categoryKey, requestOffset, pageSize)
                else repo.getMoviesByCategory(categoryKey, requestOffset, pageSize)
            } catch (_: Exception) {
                emptyList<Any>()
            }
            // Adapters and views are changed only on the main thread.
            main.post { deliverResult(request, requestOffset, raw) }
        }
    }

    private fun deliverResult(request: Int, requestOffset: Int, page: List<Any>) {
        // Stale or post-destroy results only release the loading flag.
        if (destroyed || request != requestSequence.get()) {
            loading.set(false)
            return
        }
        // Catálogo ainda em preparo: tenta de novo até 3 vezes.
        if (requestOffset == 0 && page.isEmpty() && isCatalogNotReady() && retryCount < 3) {
            retryCount += 1
            loading.set(false)
            subtitleView.text = "Carregando catálogo..."
            // loading is cleared first so the retry can take it again. The retry fires after 1400
            // ms only if the screen is alive and no reset happened. After 3 retries, an empty
            // first page is accepted as no content.
            main.postDelayed({ if (!destroyed && request == requestSequence.get()) loadNextPage(request) }, 1400)
            return
        }
        // Offset 0 with a page size of 48 moves to 48, whether or not the page was full.
        offset = requestOffset + pageSize
        // A short page ends paging. A page of 30 when 48 were asked for stops further loads, while
        // exactly 48 allows one more request, which may come back empty.
        if (page.size < pageSize) hasMore = false
        // The unchecked cast relies on the repository returning items that match contentType.
        if (contentType == "series") seriesAdapter?.addItems(page as List<SeriesItem>) else movieAdapter?.addMovies(page as List<MovieItem>)
        val totalItems = if (contentType == "series") seriesAdapter?.count ?: 0 else movieAdapter?.count ?: 0
        // The empty message appears only when nothing was loaded and no pages remain.
        subtitleView.text = when {
            totalItems == 0 && !hasMore -> "Nenhum conteúdo encontrado nesta categoria"
            contentType == "series" -> "Séries disponíveis nesta categoria"
            else -> "Filmes disponíveis nesta categoria"
        }
        loading.set(false)
    }

    /**
     * Not ready while a download is running or the cache flag in the "iptv" preferences is unset.
     */
    private fun isCatalogNotReady(): Boolean {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        return prefs.getBoolean("download_running", false) || !prefs.getBoolean("cache_pronto", false)
    }

    override fun onBackPressed() { finish() }
    private fun bindClickListeners() {
        // The safe calls skip any nav item whose view is not found in this layout.
        findViewById<View>(ViewIds.navHome)?.setOnClickListener { openHome(it) }
        findViewById<View>(ViewIds.navMovies)?.setOnClickListener { openMovies(it) }
        findViewById<View>(ViewIds.navSeries)?.setOnClickListener { openSeries(it) }
        findViewById<View>(ViewIds.navLive)?.setOnClickListener { openLive(it) }
        findViewById<View>(ViewIds.navDownloads)?.setOnClickListener { openDownloads(it) }
    }
    private fun applyTheme(activeId: Int) { AccentTheme.styleMenuItems(this, activeId) }
    private fun openHome(view: View) { GuestAccess.startActivityGuarded(this, Intent(this, HomeActivity::class.java)) }
    private fun openMovies(view: View) { GuestAccess.startActivityGuarded(this, Intent(this, MoviesActivity::class.java)) }
    private fun openSeries(view: View) { GuestAccess.startActivityGuarded(this, Intent(this, SeriesActivity::class.java)) }
    private fun openLive(view: View) { GuestAccess.startActivityGuarded(this, Intent(this, LiveActivity::class.java)) }
    private fun openDownloads(view: View) { GuestAccess.startActivityGuarded(this, Intent(this, DownloadsActivity::class.java)) }
    private fun openConfig(view: View) { GuestAccess.startActivityGuarded(this, Intent(this, ConfigActivity::class.java)) }
    /**
     * Marks the screen destroyed, invalidates the current request and removes pending posts and
     * retries. It then interrupts the worker and clears the logo load, all before the superclass
     * teardown.
     */
    override fun onDestroy() {
        destroyed = true
        requestSequence.incrementAndGet()
        main.removeCallbacksAndMessages(null)
        try { executor.shutdownNow() } catch (_: Exception) {}
        try { Glide.with(this).clear(logoTop) } catch (_: Exception) {}
        super.onDestroy()
    }
}

/*
 * Runs the live-TV screen: a category sidebar, a channel list where same-named entries are merged
 * into one channel with several quality variants, and an inline player that can be handed to
 * PlayerActivityTv for fullscreen and taken back. Data moves from CatalogRepository on a
 * two-thread executor into allChannels, filterChannels groups and filters it into channels, and
 * the result is posted back to the main thread. selectChannel updates the header, favorite,
 * quality and EPG controls, and resolveAndPlay can resolve an .m3u playlist before
 * playUrlIfResumed starts playback. When background results arrive they are checked against
 * requestSeq, epgSeq, selectedCategory or currentUrl, so superseded work is dropped. inFullscreen
 * and isResumed control every lifecycle stop and restart of the player.
 */
package com.vellenix.android

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.net.URI
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class LiveActivity : Activity() {

    // ---------------- VIEWS ----------------

    private lateinit var playerView: PlayerView
    /**
     * Replaced by restorePlayerState and by the recovery path in openFullscreenPlayer when a
     * session comes back, so code should read this field each time and not keep its own copy.
     */
    private lateinit var player: ExoPlayer

    private lateinit var profileButton: ImageView
    private lateinit var castButton: ImageView
    private lateinit var loadingImage: ImageView

    private lateinit var topLogo: ImageView
    private lateinit var searchField: EditText
    private lateinit var epgNowText: TextView
    private lateinit var epgProgressContainer: View
    private lateinit var epgProgressFill: View
    private lateinit var channelLogo: ImageView
    private lateinit var channelNameText: TextView
    private lateinit var favoriteButton: ImageView
    private lateinit var qualityButton: Button
    private lateinit var mainContainer: LinearLayout

    private lateinit var categoryList: ListView
    private lateinit var channelList: ListView

    /**
     * True from the moment openFullscreenPlayer hands off until onActivityResult or a failed
     * launch resets it; while it is set, onPause and onStop leave the player alone and no inline
     * playback is started.
     */
    private var inFullscreen = false
    /**
     * Cleared in onPause, onStop and before going fullscreen, and set again at the end of
     * onResume; playback started from background callbacks only runs while it is true, so it is
     * volatile.
     */
    @Volatile private var isResumed = false

    // ---------------- DATA ----------------

    private lateinit var channelAdapter: CanalMarqueeAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * The group and variant last passed to selectChannel; a search that hides the channel keeps
     * them, and only clearSelection resets them.
     */
    private var currentChannel: GroupedLiveChannel? = null
    private var currentVariant: ChannelVariant? = null
    /**
     * Id used for EPG, the guide dialog, fullscreen and continue-watching; 0 means none and turns
     * the EPG line into "AGORA: -".
     */
    private var streamId: Int = 0
    /**
     * The channel URL as listed, set by resolveAndPlay before any playlist resolution;
     * applyResolvedUrl compares against it to discard a resolution that finished after the user
     * switched channels.
     */
    private var currentUrl: String = ""
    /**
     * The URL actually given to the player after .m3u resolution; openFullscreenPlayer passes it
     * as the session's active URL and falls back to the target URL when it is blank.
     */
    private var currentStreamUrl: String = ""
    private var currentChannelName: String = ""

    /**
     * Latest search text, applied again each time a category, the favorites or the continue list
     * loads.
     */
    private var searchQuery: String = ""

    /**
     * Panel credentials filled by loadEpgCredentials; if any of the three is blank, EPG requests
     * and the guide dialog are skipped.
     */
    private var dns: String = ""
    private var username: String = ""
    private var password: String = ""

    /**
     * Pending debounced filter; each keystroke replaces it.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Pending EPG refresh from scheduleEpg; removed when another channel is selected or the
     * selection is cleared.
     */
    private var epgRunnable: Runnable? = null

    private lateinit var repo: CatalogRepository

    /**
     * Labels shown in the sidebar and held by categoryAdapter; for non-guests, indexes 0 and 1
     * hold the two fixed entries.
     */
    private val categories = arrayListOf<String>()
    /**
     * Ungrouped rows of the current category, favorites or continue list; each filter pass takes a
     * snapshot of it.
     */
    private val allChannels = arrayListOf<ChannelItem>()
    /**
     * Grouped and filtered channels that channelAdapter reads directly; they are changed only on
     * the main thread, each change followed by notifyDataSetChanged.
     */
    private val channels = arrayListOf<GroupedLiveChannel>()

    /**
     * JSON array of recently played channels, newest first and at most 20, written by
     * addToContinueList.
     */
    private val continuePrefsName = "continue_live"
    private val continueListKey = "lista_continue"

    // Última categoria escolhida manualmente, restaurada ao reabrir a tela ao vivo.
    private val categoryStatePrefsName = "live_category_state"
    private val lastCategoryKey = "last_live_category"

    /**
     * Label of the selected category; background loads compare against it so that a list from a
     * category the user has left is not shown.
     */
    private var selectedCategory = ""

    // ---------------- THREAD ----------------

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Two workers run category, channel, filter, playlist and subscription tasks; onDestroy shuts
     * them down.
     */
    private val executor = Executors.newFixedThreadPool(2)

    // Contadores de sequência para descartar resultados de tarefas já superadas
    private val requestSeq = AtomicInteger(0)
    private val epgSeq = AtomicInteger(0)

    /**
     * Used by playlist resolution and the subscription check; built on first use with a disk cache
     * of 52,428,800 bytes (50 MiB) under live_http_cache and with retries on connection failure.
     */
    private val httpClient: OkHttpClient by lazy {
        val cacheDirectory = File(cacheDir, "live_http_cache")
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .cache(okhttp3.Cache(cacheDirectory, 52428800L))
            .build()
    }

    // ---------------- GLIDE ----------------

    private val channelImageOptions: RequestOptions = RequestOptions()
        .override(130, 130)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter() as RequestOptions

    /**
     * The 96 px option set is for the header channel logo and the 130 px set above is for the top
     * logo; both keep images in the disk and memory caches and skip the fade-in.
     */
    private val channelLogoOptions: RequestOptions = RequestOptions()
        .override(96, 96)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(false)
        .dontAnimate()
        .fitCenter() as RequestOptions

    // ================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before loadTopLogo and the subscription check ask PanelApi for URLs.
        PanelApi.initialize(this)
        // Gives Glide a smaller memory cache share while this screen is alive.
        com.bumptech.glide.Glide.get(this).setMemoryCategory(com.bumptech.glide.MemoryCategory.LOW)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")

        setContentView(R.layout.activity_live)

        val bottomBar = findViewById<View>(R.id.bottomNav)
        val topBar = findViewById<View>(R.id.topBar)
        // mainContainer must be assigned before the insets listener below can fire, because
        // applyWindowInsets pads it.
        mainContainer = findViewById(R.id.mainContainer)

        ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, insets ->
            applyWindowInsets(bottomBar, view, insets)
        }

        setupClickListeners()
        highlightNavItem(R.id.navLive)
        AccentTheme.styleMenuItems(this, R.id.navLive)

        repo = CatalogRepository(this)

        // findViews must run before initPlayer, which attaches the player to playerView, and
        // before setupAdapters, which binds the two lists.
        findViews()
        loadTopLogo()
        initPlayer()
        loadEpgCredentials()
        // The adapters must exist before loadInitialData posts categories, because showCategories
        // notifies categoryAdapter.
        setupAdapters()
        setupListeners()
        NavigationHelper.bindScreen(this)
        clipRoundedViews()
        // Until a channel is selected, the quality button is disabled and shows AUTO, and the EPG
        // bar is empty.
        updateQualityButton(null, null)
        setEpgProgressValue(0f)

        // As categorias são carregadas em background e sobem para a UI quando prontas.
        loadInitialData()
    }

    private fun applyWindowInsets(bottomBar: View, topBar: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The bottom bar grows by bars.bottom and pads its content by the same amount. The container's
        // bottom padding equals the full bar height so the lists are not hidden under it. For
        // example, density 2 with bars.bottom of 48 gives a 176 px bar.
        val navHeight = dpToPx(64)

        // Only the top inset is applied to the top bar; the same insets object is returned, so it
        // is not consumed.
        topBar.setPadding(0, bars.top, 0, 0)

        val params = bottomBar.layoutParams
        params.height = bars.bottom + navHeight
        bottomBar.layoutParams = params
        bottomBar.setPadding(0, 0, 0, bars.bottom)

        mainContainer.setPadding(
            mainContainer.paddingLeft,
            mainContainer.paddingTop,
            mainContainer.paddingRight,
            navHeight + bars.bottom
        )

        return insets
    }

    private fun highlightNavItem(id: Int) {
        AccentTheme.styleMenuItems(this, id)
    }

    // ================= DESTROY / SAÍDA =================

    override fun onDestroy() {
        // Removes pending filters, EPG refreshes and posted results so none of them touches views
        // after destruction.
        try { mainHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try {
            // Cancels image loads still targeting this screen's logo views.
            com.bumptech.glide.Glide.with(this).clear(channelLogo)
            com.bumptech.glide.Glide.with(this).clear(topLogo)
        } catch (_: Exception) {}

        // A player that PlayerSessionManager.isPlayerTracked still reports has been handed to the
        // fullscreen screen, so it is not released here.
        try {
            if (!PlayerSessionManager.instance.isPlayerTracked(player)) {
                player.release()
            }
        } catch (_: Exception) {}

        // Interrupts running tasks; the executor accepts no new work after this.
        executor.shutdownNow()

        super.onDestroy()
    }

    // ================= LIFECYCLE =================

    override fun onPause() {
        // Cleared first so that a playlist resolution finishing now does not start playback.
        isResumed = false

        // During fullscreen the fullscreen screen uses the player, so it is left playing.
        if (!inFullscreen) {
            try {
                player.playWhenReady = false
                player.pause()
            } catch (_: Throwable) {}

            try {
                // Stopping and clearing releases the stream; onResume then sees mediaItemCount 0
                // and loads currentUrl again.
                player.stop()
                player.clearMediaItems()
            } catch (_: Throwable) {}
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Recupera o player entregue ao PlayerActivityTv, se houver.
        if (!inFullscreen) {
            // A session the fullscreen screen queued back replaces the local player before
            // playback resumes.
            restorePlayerState()
        }
        // Set before the replay below, because playUrlIfResumed and applyResolvedUrl do nothing
        // while it is false.
        isResumed = true
        loadEpgCredentials()
        requestSubscriptionCheckIfNeeded()

        try {
            if (currentUrl.isNotEmpty() && !inFullscreen) {
                // After onPause or onStop cleared the items, the stream is loaded from scratch,
                // and an .m3u playlist is resolved again on a worker; a player that still has
                // items, such as one just returned from fullscreen, is only told to play.
                if (player.mediaItemCount == 0) {
                    val url = currentUrl
                    if (isM3uPlaylist(url)) {
                        executor.execute { resolveRedirectAsync(url, ::playUrlIfResumed) }
                    } else {
                        playUrlIfResumed(url)
                    }
                } else {
                    player.playWhenReady = true
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        // As in onPause, isResumed is cleared so that late resolutions are ignored.
        isResumed = false

        if (!inFullscreen) {
            try {
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
            } catch (_: Throwable) {}
        }

        super.onStop()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On return this runs before onResume; any return ends fullscreen mode and takes back a
        // queued player, even when the result is not OK.
        inFullscreen = false
        restorePlayerState()

        // 999 is the request code openFullscreenPlayer uses; only an OK result that carries data
        // changes the channel.
        if (requestCode != 999 || resultCode != RESULT_OK || data == null) {
            return
        }

        val newChannelName = data.getStringExtra("nome") ?: return
        // Atualiza o nome com o valor retornado pelo fullscreen
        currentChannelName = newChannelName
        // Keeps the current id when the extra is missing.
        streamId = data.getIntExtra("stream_id", streamId)

        // Busca tanto em channels (sidebar) quanto em allChannels (qualquer canal)
        val group = findChannelByName(currentChannelName) ?: currentChannel
        if (group == null) return

        // The variant is chosen by the URL already playing, then the returned stream id, then the
        // previous variant, then the group's preferred one; it is applied without restarting
        // playback.
        val variant = group.variants.firstOrNull { it.item.url == currentUrl }
            ?: group.variants.firstOrNull { it.item.id == streamId }
            ?: currentVariant ?: group.preferredVariant()

        selectChannel(group, variant, false)
    }

    private fun restorePlayerState(): Boolean {
        // Returns false when nothing is queued and leaves the local player as it is.
        val session = PlayerSessionManager.instance.takeQueuedSession() ?: return false
        var restored = false

        try {
            player = session.player
            // A blank field in the session keeps the screen's current value, and a stream id that
            // is not positive is ignored.
            currentUrl = if (session.sourceUrl.isBlank()) currentUrl else session.sourceUrl
            currentStreamUrl = if (session.activeUrl.isBlank()) currentUrl else session.activeUrl
            currentChannelName = if (session.channelName.isBlank()) currentChannelName else session.channelName
            streamId = session.streamId.takeIf { it > 0 } ?: streamId

            // Reattaches the returned player to the inline view with the same settings initPlayer
            // uses.
            playerView.player = player
            playerView.useController = false
            playerView.keepScreenOn = true
            restored = true
        } catch (_: Throwable) {}

        return restored
    }

    // ================= VIEWS =================

    private fun findViews() {
        playerView = findViewById(R.id.playerView)

        categoryList = findViewById(R.id.listCategorias)
        channelList = findViewById(R.id.listCanais)

        profileButton = findViewById(R.id.btnPerfil)
        castButton = findViewById(R.id.btnCastLive)
        loadingImage = findViewById(R.id.imgLoading)

        // Carrega a imagem de loading com Glide; em caso de falha usa o recurso direto
        try {
            // If the animated GIF request throws, the drawable is set directly instead.
            com.bumptech.glide.Glide.with(this)
                .asGif()
                .load(R.drawable.loading)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(loadingImage)
        } catch (_: Exception) {
            loadingImage.setImageResource(R.drawable.loading)
        }
        topLogo = findViewById(R.id.logoTop)
        searchField = findViewById(R.id.edtSearch)
        epgNowText = findViewById(R.id.txtEpgAgora)
        epgProgressContainer = findViewById(R.id.epgProgressContainer)
        epgProgressFill = findViewById(R.id.epgProgressFill)
        channelLogo = findViewById(R.id.imgCanalLogo)
        channelNameText = findViewById(R.id.txtCanalNome)
        favoriteButton = findViewById(R.id.btnFavoriteChannel)
        qualityButton = findViewById(R.id.btnChannelQuality)
        AccentTheme.styleViews(this, R.id.btnPerfil, R.id.btnFavoriteChannel)
        AccentTheme.styleButton(qualityButton, this, 14)
        setupMarquee()
    }

    /**
     * A marquee only scrolls on a single-line TextView that is selected, so both views get
     * setSingleLine and isSelected; a repeat limit of -1 repeats forever.
     */
    private fun setupMarquee() {
        channelNameText.apply {
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSelected = true
            setHorizontallyScrolling(true)
        }
        epgNowText.apply {
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSelected = true
            setHorizontallyScrolling(true)
        }
    }

    private fun loadTopLogo() {
        val url = PanelApi.getImageUrl("logo.png")
        com.bumptech.glide.Glide.with(this).load(url).apply(channelImageOptions).preload()
        com.bumptech.glide.Glide.with(this).load(url).apply(channelImageOptions).into(topLogo)
    }

    private fun clipRoundedViews() {
        try {
            // Clipping to the outline makes the rounded card backgrounds crop the video and the
            // list; a failure here is ignored.
            findViewById<View>(R.id.playerCard).clipToOutline = true
            findViewById<View>(R.id.channelListCard).clipToOutline = true
            playerView.clipToOutline = true
        } catch (_: Throwable) {}
    }

    // ================= PLAYER =================

    private fun initPlayer() {
        // Short buffers for live TV: playback starts once 1 s is buffered (1.5 s after a
        // rebuffer), and the buffer is kept between 2 s and 6 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2_000, 6_000, 1_000, 1_500)
            .build()

        // Allows a stream URL to redirect between http and https.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Android TV)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000)

        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView.player = player
        playerView.useController = false
        playerView.keepScreenOn = true

        // The loading GIF follows playback state: shown while buffering, hidden when ready or on
        // error; other states leave it as it is.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> loadingImage.visibility = View.VISIBLE
                    Player.STATE_READY -> loadingImage.visibility = View.GONE
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                loadingImage.visibility = View.GONE
            }
        })
    }

    private fun loadEpgCredentials() {
        // If the user record is missing or fails to load, all three values stay empty and EPG
        // requests are skipped.
        var map: Map<*, *>? = null
        try {
            map = UserDatabase(this).loadUser()
        } catch (_: Exception) {}

        dns = (map?.get("dns") as String?).orEmpty().trim()
        username = (map?.get("username") as String?).orEmpty().trim()
        password = (map?.get("password") as String?).orEmpty().trim()
    }

    // ================= ADAPTERS =================

    private val isGuest get() = GuestAccess.isGuestMode(this)

    /**
     * Both adapters read the categories and channels lists directly, so those lists are changed in
     * place and never replaced.
     */
    private fun setupAdapters() {
        categoryAdapter = CategoryAdapter(this, categories)

        channelAdapter = CanalMarqueeAdapter(
            activity = this,
            items = channels,
            credentials = { Triple(dns, username, password) },
            onItemClick = { channel ->
                val targetVariant = channel.preferredVariant()
                if (isGuest) {
                    // Guests get no inline playback: the header is updated without playing, and
                    // the channel opens straight in fullscreen.
                    selectChannel(channel, targetVariant, false)
                    playGuestChannel(channel, targetVariant)
                } else {
                    // A second tap on the channel that is already playing opens fullscreen; any
                    // other tap, or a tap while it is still buffering, selects and plays the
                    // preferred variant. Example: a tap on A starts A, a tap on A once it is ready
                    // opens fullscreen, and a tap on B switches the stream.
                    val sameChannel = channel.key == currentChannel?.key &&
                        currentUrl == targetVariant.item.url
                    val isPlaying =
                        player.playbackState == Player.STATE_READY && player.isPlaying

                    if (sameChannel && isPlaying) {
                        openFullscreenPlayer()
                    } else {
                        selectChannel(channel, targetVariant, true)
                    }
                }
            }
        )

        categoryList.adapter = categoryAdapter
        channelList.adapter = channelAdapter
    }

    // ================= LISTENERS =================

    private fun setupListeners() {

        profileButton.setOnClickListener {
            openProfileMenu()
        }

        castButton.setOnClickListener {
            startCasting()
        }

        // Both the name and the video open fullscreen only while something is actually playing.
        channelNameText.setOnClickListener {
            if (currentUrl.isNotEmpty() && player.isPlaying) {
                openFullscreenPlayer()
            }
        }
        // Does nothing unless showEpgGuide finds a stream id and all three credentials.
        epgNowText.setOnClickListener { showEpgGuide() }

        qualityButton.setOnClickListener { showQualityMenu() }

        favoriteButton.setOnClickListener { toggleFavorite() }

        playerView.setOnClickListener {
            if (currentUrl.isNotEmpty() && player.isPlaying) {
                openFullscreenPlayer()
            }
        }

        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {

                searchQuery = s?.toString() ?: ""
                // Each keystroke cancels the pending filter, so typing three letters quickly runs
                // a single filter 180 ms after the last one.
                searchRunnable?.let { mainHandler.removeCallbacks(it) }

                // Debounce curto: filtra apenas em memória, sem rede
                searchRunnable = Runnable { filterChannels(searchQuery) }
                mainHandler.postDelayed(searchRunnable!!, 180)
            }
        })

        // A tap counts as a manual choice, so a real category chosen this way is remembered for
        // the next visit.
        categoryList.setOnItemClickListener { _, _, position, _ ->
            onCategorySelected(position, true)
        }
    }

    private fun showEpgGuide() {
        if (streamId > 0 && !dns.isBlank() && !username.isBlank() && !password.isBlank()) {
            EpgGuideDialog.INSTANCE.show(this, currentChannelName, streamId, dns, username, password)
        }
    }

    // ================= CATEGORIES =================

    private fun loadInitialData() {
        executor.execute {
            loadCategoriesInBackground()
        }
    }

    private fun loadCategoriesInBackground() {
        try {
            // A failed prefetch is ignored and the local category names are read anyway.
            repo.prefetchLive()
        } catch (_: Exception) {}

        // A failed read gives an empty list; showCategories still adds the fixed entries for
        // non-guests.
        val dbCategories = try { repo.getLiveCategoryNames() } catch (_: Exception) { emptyList() }
        try {
            val finalCategories = sortCategories(dbCategories)

            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                showCategories(finalCategories)
            }
            // The remote refresh runs on this same worker after the local list has been posted.
            refreshCategoriesIfStale()
        } catch (_: Exception) {}
    }

    // Recarrega as categorias do servidor no máximo a cada 6 horas
    private fun refreshCategoriesIfStale() {
        try {
            val prefs = getSharedPreferences("live_fast_cache", MODE_PRIVATE)
            val lastRefresh = prefs.getLong("live_categories_refresh_at", 0L)
            val now = System.currentTimeMillis()
            if (now - lastRefresh < 21_600_000L) return

            var fetched = try { repo.fetchLiveCategoriesRemote() } catch (_: Exception) { emptyList() }
            // The timestamp below is written only after a non-empty fetch, so a failed or empty
            // fetch is tried again the next time the screen opens.
            if (fetched.isEmpty()) return

            try { repo.saveLiveCategoryOrder(fetched) } catch (_: Exception) {}

            prefs.edit().putLong("live_categories_refresh_at", now).apply()

            // Names are read back from the repository after saving the order; if that read fails,
            // the fetched list is shown.
            try { fetched = repo.getLiveCategoryNames() } catch (_: Exception) {}

            val sorted = sortCategories(fetched)
            mainHandler.post {
                // drop(2) removes the two fixed entries at the start of a non-guest list, so an
                // unchanged server list does not reset the selection.
                if (!isFinishing && !isDestroyed && categories.drop(2) != sorted) {
                    showCategories(sorted)
                }
            }
        } catch (_: Exception) {}
    }

    private fun showCategories(finalCategories: List<String>) {
        // Rebuilt in place because categoryAdapter holds this same list.
        categories.clear()

        if (!isGuest) {
            categories.add("▶ Continuar Assistindo")
            categories.add("⭐ Favoritos")
        }

        categories.addAll(finalCategories)
        categoryAdapter.notifyDataSetChanged()

        if (categories.isNotEmpty()) {

            // The restored index is applied with manualSelection false, so this automatic choice
            // does not overwrite the saved category.
            val defaultIndex = findInitialCategoryIndex()

            categoryList.setItemChecked(defaultIndex, true)
            categoryList.setSelection(defaultIndex)

            onCategorySelected(defaultIndex, false)
        }
    }

    /**
     * Tries the category selected in this session, then the saved one (exact match, ignoring
     * case), then the first category containing the fixed word, then a default. Example: a
     * non-guest list [Continue, Favorites, News, Sports] with nothing saved and no such category
     * gives 2, News.
     */
    private fun findInitialCategoryIndex(): Int {
        val prefs = getSharedPreferences(categoryStatePrefsName, MODE_PRIVATE)

        // Categoria atual da sessão ou, na falta dela, a última gravada
        var wanted = selectedCategory
        if (wanted.isBlank()) {
            wanted = prefs.getString(lastCategoryKey, "") ?: ""
        }

        if (!wanted.isBlank()) {
            val index = categories.indexOfFirst { it.equals(wanted, ignoreCase = true) }
            if (index >= 0) return index
        }

        // Pré-seleciona a categoria do Telecine
        val telecineIndex = categories.indexOfFirst { it.contains("telecine", ignoreCase = true) }
        if (telecineIndex >= 0) return telecineIndex

        // Index 2 is the first server category after the two fixed entries; guests and shorter
        // lists start at 0.
        return if (!isGuest && categories.size > 2) 2 else 0
    }

    /**
     * Sorts trimmed, non-blank names into three buckets and keeps the order inside each bucket.
     * Adult markers are tested first, so "Adult 24h" goes with adult. Example: [Sports, Movies
     * 24h, XXX, News] becomes [Sports, News, Movies 24h, XXX].
     */
    private fun sortCategories(categories: List<String>): List<String> {
        if (categories.isEmpty()) return emptyList()

        val cleaned = categories
            .map { category -> category.trim() }
            .filter { !it.isBlank() }

        val normal = arrayListOf<String>()
        val hours24 = arrayListOf<String>()
        val adult = arrayListOf<String>()

        for (category in cleaned) {
            val lower = category.lowercase(Locale("pt", "BR"))

            when {
                lower.contains("adult") ||
                        lower.contains("xxx") ||
                        lower.contains("+18") ||
                        lower.contains("18+") -> {
                    adult.add(category)
                }

                lower.contains("24h") ||
                        lower.contains("24 h") ||
                        lower.contains("24horas") ||
                        lower.contains("24 horas") ||
                        lower.contains("[24h]") ||
                        lower.contains("| 24") -> {
                    hours24.add(category)
                }

                else -> normal.add(category)
            }
        }

        // Ordem final: canais normais primeiro, 24h depois, adulto por último
        val final = arrayListOf<String>()
        final.addAll(normal)
        final.addAll(hours24)
        final.addAll(adult)

        return final
    }

    private fun onCategorySelected(position: Int, manualSelection: Boolean) {
        // A position outside the list is ignored.
        val category = categories.getOrNull(position) ?: return
        selectedCategory = category

        // The fixed entries load from their own sources; only a real category chosen by tap is
        // saved for the next visit.
        when (selectedCategory) {
            "▶ Continuar Assistindo" -> {
                restoreContinueWatching()
            }

            "⭐ Favoritos" -> {
                loadFavoritesAsync()
            }

            else -> {
                if (manualSelection) {
                    getSharedPreferences(categoryStatePrefsName, MODE_PRIVATE)
                        .edit()
                        .putString(lastCategoryKey, selectedCategory)
                        .apply()
                }
                loadChannelsForCategory(selectedCategory)
            }
        }
    }

    private fun loadFavoritesAsync() {
        executor.execute {
            try {
                val favorites = repo.getFavoriteLive()
                mainHandler.post {
                    // Dropped if the user moved to another category while favorites were loading.
                    if (selectedCategory != "⭐ Favoritos") return@post
                    setChannelsFromRepo(favorites)
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun loadChannelsForCategory(category: String) {
        executor.execute {
            loadChannelsInBackground(category)
        }
    }

    private fun loadChannelsInBackground(category: String) {
        try {
            val fromDb = repo.getLiveChannels(category)
            mainHandler.post {
                // A list for a category the user has already left is discarded, so quick taps
                // never show the wrong channels.
                if (selectedCategory != category) return@post
                setChannelsFromRepo(fromDb)
            }
        } catch (_: Exception) {
        }
    }

    // ================= FILTRO EM TEMPO REAL =================

    /** Agrupa e filtra allChannels em background; requestSeq descarta resultados
     *  de buscas anteriores, e a seleção atual é restaurada quando o canal
     *  continua presente na lista filtrada. */
    private fun filterChannels(query: String) {
        // Always runs on the main thread, so the snapshot and sequence number are taken where the
        // lists are changed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { filterChannels(query) }
            return
        }

        // Every call increases requestSeq, and only the newest call's result is applied.
        val mySeq = requestSeq.incrementAndGet()

        val trimmed = query.trim()
        // The query goes through the same name parsing as channel keys, so a trailing quality word
        // is dropped: "sao paulo hd" becomes "saopaulo".
        val normalizedQuery = normalizeChannelKey(trimmed)

        // A copy is grouped on the worker, so later changes to allChannels on the main thread
        // cannot interfere with it.
        val snapshot = ArrayList(allChannels)
        // The current selection is captured now and looked up in the new list when the result is
        // applied.
        val selectedGroupKey = currentChannel?.key
        val playingUrl = currentUrl
        val selectedQuality = currentVariant?.qualityLabel ?: ""

        executor.execute {
            filterInBackground(snapshot, normalizedQuery, trimmed, mySeq, selectedGroupKey, playingUrl, selectedQuality)
        }
    }

    private fun filterInBackground(
        snapshot: ArrayList<ChannelItem>,
        normalizedQuery: String,
        trimmedQuery: String,
        mySeq: Int,
        selectedGroupKey: String?,
        playingUrl: String,
        selectedQuality: String,
    ) {
        // If grouping fails, the list becomes empty instead of keeping the previous one.
        var matched = try { groupChannels(snapshot) } catch (_: Exception) { emptyList() }

        matched = try {
            // A blank normalized query shows every group; a query made only of punctuation
            // normalizes to empty.
            if (normalizedQuery.isBlank()) {
                matched
            } else {
                // A group matches on a plain case-insensitive substring of its name or on the
                // accent- and punctuation-free form; "sao paulo" matches "São Paulo" only through
                // the second test.
                matched.filter {
                    it.displayName.contains(trimmedQuery, ignoreCase = true) ||
                        normalizeName(it.displayName).contains(normalizedQuery)
                }
            }
        } catch (_: Exception) { emptyList() }

        mainHandler.post {
            if (isFinishing || isDestroyed) return@post
            // A newer filter has started since this one, and its result will replace this one.
            if (mySeq != requestSeq.get()) return@post

            channels.clear()
            channels.addAll(matched)
            channelAdapter.notifyDataSetChanged()

            // If the selected group survives the filter, it is selected again without restarting
            // playback, with its variant matched by the playing URL, then the quality label, then
            // the preferred one; otherwise the first channel is selected.
            val matchedByKey = if (selectedGroupKey != null) channels.firstOrNull { it.key == selectedGroupKey } else null
            if (matchedByKey != null) {
                val variant = matchedByKey.variants.firstOrNull { it.item.url == playingUrl }
                    ?: matchedByKey.variants.firstOrNull { it.qualityLabel == selectedQuality }
                    ?: matchedByKey.preferredVariant()
                selectChannel(matchedByKey, variant, false)
            } else {
                selectFirstChannel()
            }
        }
    }

    // ================= CASTING =================

    private fun startCasting() {
        val castUrl = currentUrl.trim()

        // With no channel, a hint is shown and the cast connection screen opens with empty
        // details.
        if (castUrl.isBlank()) {
            Toast.makeText(this, "Escolha um canal para transmitir", Toast.LENGTH_SHORT).show()
            CastHelper.INSTANCE.openCastConnect(this, "", "", "", null, false)
            return
        }

        // The logo falls back from the variant to the group; the label is the group's category,
        // which groupChannels fills from the item's plan.
        val logoUrl = currentVariant?.item?.logo?.takeUnless { it.isBlank() }
            ?: currentChannel?.logo ?: ""
        val displayLabel = currentChannel?.category ?: ""

        CastHelper.INSTANCE.castToTv(
            this,
            if (currentChannelName.isBlank()) "Canal ao vivo" else currentChannelName,
            if (displayLabel.isBlank()) "Ao vivo" else displayLabel,
            castUrl,
            logoUrl,
            true,
            false
        )
    }

    // ================= PLAY =================

    private fun isM3uPlaylist(url: String): Boolean {
        // The fragment is removed before testing the suffix: "list.m3u#x" counts, "index.m3u8"
        // does not.
        val clean = url.substringBefore('#').trim()
        return clean.endsWith(".m3u", ignoreCase = true) && !clean.endsWith(".m3u8", ignoreCase = true)
    }

    private fun currentHttpClient(): OkHttpClient = httpClient

    // Resolve uma playlist .m3u para a primeira URL de mídia que ela contém
    private fun resolveHlsUrl(url: String): String {
        // Any other URL is returned unchanged, so callers can pass every URL through.
        if (!isM3uPlaylist(url)) return url

        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) SampleTV")
                .header("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*")
                .build()

            // Blocking network call; it runs only on the executor, through resolveRedirectAsync.
            currentHttpClient().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // An HTTP error or an empty body falls back to the original URL, and so does any
                // exception below.
                if (!response.isSuccessful || body.isBlank()) return@use url

                // The first non-blank line that is not a # directive is taken as the media entry.
                val hlsLine = body.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { line ->
                        !line.isBlank() && !line.startsWith("#")
                    }

                val resolved = hlsLine.orEmpty()
                // Absolute entries are used as they are; relative ones are resolved against the
                // playlist URL, so "live/1.ts" inside ".../a/list.m3u" becomes ".../a/live/1.ts".
                when {
                    resolved.contains("://") -> resolved
                    !resolved.isBlank() -> URI(url).resolve(resolved).toString()
                    else -> url
                }
            }
        } catch (_: Exception) {
            url
        }
    }

    private fun buildMediaItem(url: String): MediaItem {
        // Only a URL ending exactly in .m3u8 gets the HLS MIME type; one with a query string after
        // .m3u8 goes through fromUri, where the media source factory infers the type.
        return if (url.endsWith(".m3u8", ignoreCase = true)) {
            MediaItem.Builder()
                .setUri(url)
                .setMimeType("application/x-mpegURL")
                .build()
        } else {
            MediaItem.fromUri(url)
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates; for example, 64 dp at density 1.5 gives 96 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Used after a filter when the previous selection is gone; it only starts playback when
     * nothing has played yet, and an empty list clears the header.
     */
    private fun selectFirstChannel() {
        if (channels.isNotEmpty()) {
            val first = channels[0]
            channelList.setSelection(0)
            // Só faz play se ainda não houver URL em reprodução
            val shouldPlay = currentUrl.isBlank()
            selectChannel(first, first.preferredVariant(), shouldPlay)
        } else {
            clearSelection()
        }
    }

    /**
     * Names are reduced with normalizeChannelKey, so "Canal X (HD)" finds the group keyed
     * "canalx".
     */
    private fun findChannelByName(channelName: String): GroupedLiveChannel? {
        val normalizedName = normalizeChannelKey(channelName)

        return channels.firstOrNull {
            it.key == normalizedName
        } ?: groupChannels(allChannels).firstOrNull {
            it.key == normalizedName
        }
    }

    /**
     * currentUrl and the player are left untouched, so the stream keeps playing while the header
     * shows nothing.
     */
    private fun clearSelection() {
        currentChannel = null
        currentVariant = null
        currentChannelName = ""
        streamId = 0

        channelNameText.text = ""
        epgRunnable?.let { mainHandler.removeCallbacks(it) }
        epgRunnable = null
        epgNowText.text = "AGORA: -"
        setEpgProgressValue(0f)
        channelLogo.setImageDrawable(null)
        updateFavoriteButton(null)
        updateQualityButton(null, null)
    }

    /**
     * isAlready decides the direction: if any variant is a favorite, toggleFavorite is called for
     * each favorite variant; otherwise it is called for each variant that is not yet a favorite.
     * Variants already in the target state are left alone.
     */
    private fun toggleFavorite() {
        val channel = currentChannel ?: return

        val variants = channel.variants
        val isAlready = variants.any { repo.isFavorite("live", it.item.url) }

        variants.forEach { variant ->
            val item = variant.item
            val isFav = repo.isFavorite("live", item.url)
            if (isAlready && isFav) {
                repo.toggleFavorite("live", item.name, item.logo, item.url, item.plan)
            } else if (!isAlready && !isFav) {
                repo.toggleFavorite("live", item.name, item.logo, item.url, item.plan)
            }
        }

        updateFavoriteButton(channel)
        Toast.makeText(
            this,
            if (isAlready) "Canal removido dos favoritos" else "Canal adicionado aos favoritos",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Shows the filled icon when any variant's URL is a favorite; with no channel the button is
     * dimmed to 45%.
     */
    private fun updateFavoriteButton(channel: GroupedLiveChannel?) {
        val variants = channel?.variants.orEmpty()
        val isFavorite = variants.any { repo.isFavorite("live", it.item.url) }

        favoriteButton.setImageResource(if (isFavorite) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
        favoriteButton.alpha = if (channel == null) 0.45f else 1f
    }

    /**
     * Enabled only when the group has two or more variants; otherwise it still shows the label, or
     * AUTO, at 65% opacity.
     */
    private fun updateQualityButton(channel: GroupedLiveChannel?, variant: ChannelVariant?) {
        qualityButton.text = variant?.qualityLabel?.takeUnless { it.isBlank() } ?: "AUTO"
        qualityButton.isEnabled = channel != null && channel.variants.size > 1
        qualityButton.alpha = if (qualityButton.isEnabled) 1f else 0.65f
    }

    /**
     * Menu item ids are variant indexes, and repeated labels get a number: variants labelled "",
     * "" and HD appear as AUTO, AUTO 2 and HD.
     */
    private fun showQualityMenu() {
        val channel = currentChannel ?: return
        if (channel.variants.size <= 1) return

        val popup = PopupMenu(this, qualityButton, Gravity.END)
        val seen = HashMap<String, Int>()

        channel.variants.forEachIndexed { index, variant ->
            val base = variant.qualityLabel.ifBlank { "AUTO" }
            val count = (seen[base] ?: 0) + 1
            seen[base] = count
            val label = if (count > 1) "$base $count" else base
            popup.menu.add(Menu.NONE, index, index, label)
        }

        // The handler uses the group captured when the menu opened and restarts playback with the
        // chosen variant.
        popup.setOnMenuItemClickListener { item ->
            val variant = channel.variants.getOrNull(item.itemId) ?: return@setOnMenuItemClickListener false
            selectChannel(channel, variant, true)
            true
        }
        popup.show()
    }

    /**
     * State is set before scheduleEpg runs so that it sees the new streamId; with play false only
     * the header changes, and the current stream keeps running.
     */
    private fun selectChannel(group: GroupedLiveChannel, variant: ChannelVariant, play: Boolean) {
        currentChannel = group
        currentVariant = variant
        currentChannelName = group.displayName
        // A variant without a positive id borrows the preferred variant's id.
        streamId = variant.item.id.takeIf { it > 0 } ?: group.preferredVariant().item.id

        channelNameText.text = group.displayName

        // The variant's own logo wins; the group logo is used when it is blank.
        val logoUrl = variant.item.logo.takeIf { !it.isBlank() } ?: group.logo
        com.bumptech.glide.Glide.with(this).load(logoUrl).apply(channelLogoOptions).into(channelLogo)

        updateFavoriteButton(group)
        updateQualityButton(group, variant)
        scheduleEpg(streamId)

        if (play) {
            val playUrl = variant.item.url
            resolveAndPlay(playUrl, logoUrl)
        }
    }

    // Usado no modo convidado: seleciona e abre o canal direto em tela cheia
    private fun playGuestChannel(group: GroupedLiveChannel, variant: ChannelVariant) {
        val url = variant.item.url.trim()
        if (url.isBlank()) {
            Toast.makeText(this, "Canal sem URL disponível", Toast.LENGTH_SHORT).show()
            return
        }

        // Sets the same state as selectChannel plus currentUrl, but starts no inline playback; the
        // fullscreen request is marked as a guest public channel.
        currentUrl = url
        currentChannel = group
        currentVariant = variant
        currentChannelName = group.displayName
        streamId = variant.item.id.takeIf { it > 0 } ?: group.preferredVariant().item.id

        val logo = variant.item.logo
        openFullscreenPlayer(url, group.displayName, streamId, if (logo.isBlank()) group.logo else logo, true)
    }

    /**
     * Rapid selections collapse: only the last channel picked within 120 ms fetches EPG.
     */
    private fun scheduleEpg(streamId: Int) {
        epgRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable { setEpgProgress(streamId) }
        epgRunnable = runnable
        mainHandler.postDelayed(runnable, 120)
    }

    private fun setEpgProgress(streamId: Int) {
        // Taking a new number first makes any fetch still pending for an earlier channel stale,
        // even when this call returns early below.
        val request = epgSeq.incrementAndGet()

        if (
            streamId <= 0 ||
            dns.isBlank() ||
            username.isBlank() ||
            password.isBlank()
        ) {
            epgNowText.text = "AGORA: -"
            setEpgProgressValue(0f)
            return
        }

        epgNowText.text = "AGORA: carregando..."
        setEpgProgressValue(0f)

        // A cached entry is shown at once, without a request.
        val cached = EpgManager.getCached(streamId)

        if (cached != null) {
            val current = cached.currentProgram ?: "-"
            epgNowText.text = "AGORA: $current"
            setEpgProgressValue(EpgManager.getProgress(cached))
            return
        }

        // The fetched entry is applied only if this is still the newest request and the same
        // stream id is still selected; a missing entry shows "-".
        EpgManager.fetchAsync(streamId, dns, username, password) { entry ->
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                if (request != epgSeq.get()) return@post
                if (this@LiveActivity.streamId != streamId) return@post

                val current = entry?.currentProgram ?: "-"
                epgNowText.text = "AGORA: $current"
                setEpgProgressValue(EpgManager.getProgress(entry))
            }
        }
    }

    private fun setEpgProgressValue(progress: Float) {
        // Progress is clamped to 0..1, and the update is posted to the container so it runs after
        // layout, when the width is known.
        val clamped = progress.coerceIn(0f, 1f)

        epgProgressContainer.post {
            updateEpgProgressBar(clamped)
        }
    }

    /**
     * Example: with a 300 px container, progress 0.5 gives 150 px; 0.002 gives 0.6, truncated to 0
     * and raised to 1 so that any progress shows; an unmeasured container gives 0.
     */
    private fun updateEpgProgressBar(progress: Float) {
        val totalWidth = epgProgressContainer.width
        val params = epgProgressFill.layoutParams

        params.width = if (totalWidth <= 0) {
            0
        } else {
            val current = (totalWidth * progress).toInt()
            val minimum = if (progress > 0f) 1 else 0
            maxOf(current, minimum)
        }

        epgProgressFill.layoutParams = params
    }

    // ---------------- utilidades de qualidade ----------------

    private fun normalizeQuality(raw: String): String {
        // Maps free text to FHD, UHD, 4K, HD, SD or empty, testing in this order: "FULL HD" and
        // "FHD" become FHD before the HD test, "4K UHD" becomes UHD, and HD must be the whole text
        // or the last word, so "720 HD" is HD while "HDTV" is empty.
        val s = raw.trim().uppercase(Locale.ROOT)
        if (s.isBlank()) return ""

        return when {
            s.contains("FULL") && s.contains("HD") -> "FHD"
            s.contains("FHD") -> "FHD"
            s.contains("UHD") -> "UHD"
            s.contains("4K")  -> "4K"
            s == "HD" || s.endsWith(" HD") -> "HD"
            s.contains("SD")  -> "SD"
            else -> ""
        }
    }

    private fun restoreContinueWatching() {
        executor.execute {
            loadContinueList()
        }
    }

    /**
     * Rebuilds channel rows from the saved JSON on a worker; each entry is looked up in the
     * repository by URL, then by name when that returns null, to fill in plan, logo and id.
     */
    private fun loadContinueList() {
        try {
            val prefs = getSharedPreferences(continuePrefsName, MODE_PRIVATE)

            val json = prefs.getString(continueListKey, "[]") ?: "[]"
            // A malformed saved value throws, and the whole load is skipped, leaving the channel
            // list unchanged.
            val jsonArray = JSONArray(json)

            val finalList = arrayListOf<ChannelItem>()

            for (i in 0 until jsonArray.length()) {

                val obj = jsonArray.getJSONObject(i)

                val url = obj.optString("url")
                val db = repo.findLiveByUrl(url)
                    ?: repo.findLiveChannel(obj.optString("nome"))

                // optString and optInt use the repository value only when the key is missing from
                // the saved entry, so a saved empty logo stays empty; a blank saved URL takes the
                // repository URL.
                finalList.add(
                    ChannelItem(
                        name = obj.optString("nome"),
                        logo = obj.optString("logo", db?.logo.orEmpty()),
                        url = if (url.isBlank()) db?.url.orEmpty() else url,
                        qualityLabel = "",
                        plan = db?.plan.orEmpty(),
                        id = obj.optInt("streamId", db?.id ?: 0)
                    )
                )
            }

            mainHandler.post {
                applyContinueList(finalList)
            }

        } catch (_: Exception) {
        }
    }

    /**
     * Applied only while the continue category is still selected; the rows then go through the
     * normal grouping and filter, so entries that differ only in quality merge into one channel.
     */
    private fun applyContinueList(finalList: ArrayList<ChannelItem>) {
        if (!isFinishing && !isDestroyed && selectedCategory == "▶ Continuar Assistindo") {
            allChannels.clear()
            allChannels.addAll(finalList)

            filterChannels(searchQuery)
        }
    }

    /**
     * Restyles the stock simple_list_item_1 row on each bind: marquee single line, white text (-1
     * is opaque white), and dp paddings converted with the screen density.
     */
    private class CategoryAdapter(
        private val activity: Activity,
        private val items: List<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view1 = super.getView(position, convertView, parent)
            val view2 = view1.findViewById<TextView>(android.R.id.text1)

            view1.background = view1.context.getDrawable(R.drawable.bg_list_item)
            view1.setPadding(0, 3.toPx(), 0, 3.toPx())
            view2.setSingleLine(true)
            view2.maxLines = 1
            view2.ellipsize = TextUtils.TruncateAt.MARQUEE
            view2.marqueeRepeatLimit = -1
            view2.isSelected = true
            view2.setHorizontallyScrolling(true)
            view2.includeFontPadding = false
            view2.textSize = 13.5f

            view2.setTextColor(-1)
            view2.setPadding(
                16.toPx(),
                14.toPx(),
                16.toPx(),
                14.toPx()
            )

            return view1
        }

        private fun Int.toPx() = (this * activity.resources.displayMetrics.density).toInt()
    }

    /**
     * Builds each row in code (a 40 dp logo and a marquee name inside a 58 dp row) and reuses it
     * through the Holder kept in the view tag. items is the activity's channels list, read
     * directly, so the activity must call notifyDataSetChanged after changing it.
     */
    private class CanalMarqueeAdapter(
        private val activity: Activity,
        private val items: List<GroupedLiveChannel>,
        private val credentials: () -> Triple<String, String, String>,
        private val onItemClick: (GroupedLiveChannel) -> Unit
    ) : BaseAdapter() {

        override fun getCount(): Int = items.size

        /**
         * A position outside the list returns an empty placeholder group instead of throwing.
         */
        override fun getItem(position: Int): Any =
            items.getOrNull(position) ?: GroupedLiveChannel(
                key = "",
                displayName = "",
                logo = "",
                category = "",
                variants = emptyList()
            )

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: Holder

            if (convertView == null) {
                val layout = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(11.toPx(), 8.toPx(), 11.toPx(), 8.toPx())
                    gravity = Gravity.CENTER_VERTICAL
                    background = activity.getDrawable(R.drawable.bg_list_item)

                    isClickable = true
                    layoutParams = AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        58.toPx()
                    )
                }
                view = layout

                val logo = ImageView(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        40.toPx(),
                        40.toPx()
                    )
                    background = activity.getDrawable(R.drawable.bg_channel_logo)
                    setPadding(
                        5.toPx(),
                        5.toPx(),
                        5.toPx(),
                        5.toPx()
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }

                val textWrap = LinearLayout(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    ).also {
                        it.marginStart = 10.toPx()
                    }
                    orientation = LinearLayout.VERTICAL
                }

                val text = TextView(activity).apply {
                    setTextColor(Color.WHITE)
                    textSize = 13.5f
                    includeFontPadding = false

                    setSingleLine(true)
                    maxLines = 1

                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    marqueeRepeatLimit = -1
                    isSelected = true
                    setHorizontallyScrolling(true)
                }

                textWrap.addView(text)

                layout.addView(logo)
                layout.addView(textWrap)

                holder = Holder(view, logo, text)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as Holder
            }

            // A recycled view keeps its old content if the position no longer exists.
            val item = items.getOrNull(position) ?: return view

            val streamId = item.preferredVariant().item.id

            holder.name.text = item.displayName  // Sem qualidade no texto
            holder.name.isSelected = true
            holder.streamId = streamId

            // Logo: limpa imagem antiga e carrega nova
            if (item.logo.isBlank()) {
                // The pending Glide load for this recycled view is cancelled first, so a late
                // result cannot replace the placeholder.
                try {
                    com.bumptech.glide.Glide.with(activity).clear(holder.logo)
                } catch (_: Exception) {}
                holder.logo.setImageResource(R.drawable.ic_live_placeholder)
            } else {
                com.bumptech.glide.Glide.with(activity)
                    .load(item.logo)
                    .override(40.toPx(), 40.toPx())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .into(holder.logo)
            }

            // Set on every bind, so a recycled row always reports the channel it shows now.
            view.setOnClickListener {
                onItemClick(item)
            }

            return view
        }

        private class Holder(
            val view: View,
            val logo: ImageView,
            val name: TextView
        ) {
            var streamId = 0
        }

        private fun Int.toPx() = (this * activity.resources.displayMetrics.density).toInt()
    }

    /**
     * key is normalizeName of the parsed base name and identifies the channel across filters and
     * lookups; variants come from groupChannels already sorted.
     */
    private data class GroupedLiveChannel(
        val key: String,
        val displayName: String,
        val logo: String,
        val category: String,
        val variants: List<ChannelVariant>
    ) {
        /**
         * The lowest priority wins: HD (0), then FHD (1), then 4K/UHD (2), then SD (3), then
         * unlabelled (4).
         */
        fun preferredVariant(): ChannelVariant = variants.minByOrNull { it.priority } ?: variants.first()
    }

    private data class ParsedChannelName(
        val baseName: String,
        val qualityLabel: String
    )

    /**
     * Splits a raw name into a base name and a normalized quality. Trailing bracket or parenthesis
     * tags are removed while they read as a quality, and the first one removed, the last in the
     * text, sets the label; a plain trailing quality word is only considered when no tag was
     * found.
     */
    private fun parseChannelName(rawName: String): ParsedChannelName {
        /**
         * Runs of whitespace are collapsed first, so the patterns only see single spaces.
         */
        val source = rawName.trim().replace(Regex("\\s+"), " ")

        if (source.isBlank()) {
            return ParsedChannelName("", "")
        }

        var name = source
        var qualityLabel = ""

        // Remove qualidade em colchetes/parênteses no final
        // Exemplo:
        // "Canal X (FHD)"
        // "Canal X (HD)"
        Regex("""\s*(?:\[([^\[\]]*)\]|\(([^()]*)\))\s*$""")
            .let { regex ->
                while (true) {
                    // Example: "Canal X [FHD] (HD)" loses "(HD)", which sets HD, then "[FHD]",
                    // giving ("Canal X", "HD"); "Canal X (Rio)" stops at once because Rio is not a
                    // quality.
                    val match = regex.find(name) ?: break

                    val tag = "${match.groupValues[1]}${match.groupValues[2]}".trim()

                    if (!hasQualityTag(tag)) break

                    if (qualityLabel.isBlank()) {
                        qualityLabel = tag
                    }

                    name = name.removeRange(match.range).trim()
                }
            }

        // Remove qualidade solta no final, sem colchetes/parênteses
        // Exemplo:
        // "Canal X SD"
        // "Canal X HD"
        // "Canal X FHD"
        // "Canal X FULL HD"
        if (qualityLabel.isBlank()) {
            // The word must follow the start, a space, '-' or '|', and case is ignored. Example:
            // "Canal X - FULL HD" removes " FULL HD" (label FHD) and leaves "Canal X -", which the
            // separator cleanup below turns into "Canal X".
            Regex(
                """(?:^|[\s\-|])((?:FULL\s*HD)|FHD|UHD|4K|HD|SD)\s*$""",
                RegexOption.IGNORE_CASE
            ).find(name)?.let { match ->
                qualityLabel = match.groupValues[1]
                name = name.removeRange(match.range).trim()
            }
        }

        // Limpa separadores sobrando no final
        name = name
            .replace(Regex("""[-|]\s*$"""), "")
            .trim()

        // Proteção contra nome vazio.
        // Exemplo: canal só se chamava "SD"
        if (name.isBlank()) {
            // A name that was only a quality keeps the full text as its base and still reports the
            // quality: "SD" gives ("SD", "SD").
            name = source
        }

        return ParsedChannelName(
            baseName = name,
            qualityLabel = normalizeQuality(qualityLabel)
        )
    }

    /**
     * A bracket tag counts only if normalizeQuality recognizes it.
     */
    private fun hasQualityTag(raw: String): Boolean {
        return !normalizeQuality(raw).isBlank()
    }

    /**
     * Merges items whose parsed base names normalize to the same key; the linked map keeps groups
     * in order of first appearance. Items with a blank URL, or whose base name normalizes to
     * nothing, are skipped.
     */
    private fun groupChannels(list: List<ChannelItem>): List<GroupedLiveChannel> {
        if (list.isEmpty()) return emptyList()

        val grouped = linkedMapOf<String, MutableList<ChannelVariant>>()
        val originalNames = hashMapOf<String, String>()
        val logos = hashMapOf<String, String>()
        val plans = hashMapOf<String, String>()

        list.forEach { item ->

            if (item.url.isBlank()) return@forEach

            val parsed = parseChannelName(item.name)

            val key = normalizeName(parsed.baseName)
            if (key.isBlank()) return@forEach

            val bucket = grouped.getOrPut(key) { arrayListOf() }

            // Within a group, a later item with the same URL or the same non-empty quality is
            // dropped, while unlabelled items with different URLs all stay. Example: "Canal X HD",
            // "Canal X (HD)" and "Canal X" at three URLs give two variants, HD and unlabelled.
            val quality = normalizeQuality(parsed.qualityLabel)

            // Evita duplicar a mesma URL ou a mesma qualidade dentro do mesmo grupo.
            val alreadyExists = bucket.any {
                it.item.url == item.url ||
                        (!quality.isBlank() && it.qualityLabel.equals(quality, ignoreCase = true))
            }

            if (!alreadyExists) {
                bucket.add(
                    ChannelVariant(
                        item = item,
                        qualityLabel = quality,
                        priority = qualityRank(quality)
                    )
                )
            }

            // The name and plan come from the first item seen for the key, even if that item's
            // variant was dropped or its plan is empty; the logo map keeps the first non-blank
            // logo.
            originalNames[key] = originalNames[key] ?: parsed.baseName

            val currentLogo = logos[key]
            logos[key] = if (!currentLogo.isNullOrBlank() || item.logo.isBlank()) {
                currentLogo.orEmpty()
            } else {
                item.logo
            }

            plans[key] = plans[key] ?: item.plan
        }

        return grouped.mapNotNull { (key, variants) ->

            if (variants.isEmpty()) return@mapNotNull null

            // Variants sort by label text first ("" < 4K < FHD < HD < SD < UHD), then by rank,
            // then items with a plan before items without; equal labels have equal ranks, so ties
            // fall to the plan test.
            val sortedVariants = variants
                .sortedWith(
                    compareBy<ChannelVariant> {
                        it.qualityLabel
                    }.thenBy {
                        it.priority
                    }.thenByDescending {
                        !it.item.plan.isBlank()
                    }
                )

            // The logo is taken from the first variant in that order that has one, else from the
            // first non-blank logo seen for the key.
            val preferredLogo = sortedVariants.firstOrNull {
                !it.item.logo.isBlank()
            }?.item?.logo ?: logos[key].orEmpty()

            var preferredName = originalNames[key].orEmpty()
            if (preferredName.isBlank()) {
                preferredName = sortedVariants.first().item.name
            }

            val preferredCategory = plans[key].orEmpty()

            GroupedLiveChannel(
                key = key,
                displayName = preferredName,
                logo = preferredLogo,
                category = preferredCategory,
                variants = sortedVariants
            )
        }
    }

    private data class ChannelVariant(
        val item: ChannelItem,
        val qualityLabel: String,
        val priority: Int
    )

    /**
     * Lower values are preferred by preferredVariant; the label is normalized again, so raw text
     * works too.
     */
    private fun qualityRank(label: String): Int = when (normalizeQuality(label)) {
        "SD"  -> 3
        "HD"  -> 0
        "FHD" -> 1
        "4K", "UHD" -> 2
        ""    -> 4
        else  -> 5
    }

    /**
     * The same reduction is used for group keys, so search text and returned names compare
     * directly with keys: "São Paulo (FHD)" becomes "saopaulo".
     */
    private fun normalizeChannelKey(name: String): String =
        normalizeName(parseChannelName(name).baseName)

    // ================================================================

    private fun setChannelsFromRepo(fromDb: List<ChannelItem>) {
        // Replaces the source list and runs the current search again, so newly loaded channels are
        // filtered by it.
        if (isFinishing || isDestroyed) return

        allChannels.clear()
        allChannels.addAll(fromDb)

        filterChannels(searchQuery)
    }

    // ================= PERFIL =================

    private fun openProfileMenu() {
        NavigationHelper.openSidePanel(this)
    }

    /**
     * Puts the newest entry first, removes older entries with the same name and keeps at most 20.
     * Example: 20 saved entries without this name become 21 and the oldest is dropped; with this
     * name already saved, the count stays 20. Entries are matched by name, not URL.
     */
    private fun addToContinueList(
        nome: String,
        url: String,
        logo: String,
        streamId: Int
    ) {
        try {
            val prefs = getSharedPreferences(continuePrefsName, MODE_PRIVATE)
            val jsonOld = prefs.getString(continueListKey, "[]") ?: "[]"

            // If the stored value is malformed, this throws and nothing is written.
            val listaAntiga = JSONArray(jsonOld)
            val listaNova = JSONArray()

            // item novo vai pro topo
            val novoItem = JSONObject()
            novoItem.put("nome", nome)
            novoItem.put("url", url)
            novoItem.put("logo", logo)
            novoItem.put("streamId", streamId)

            listaNova.put(novoItem)

            // adiciona os antigos sem duplicar
            for (i in 0 until listaAntiga.length()) {
                val obj = listaAntiga.getJSONObject(i)
                if (obj.optString("nome") != nome) {
                    listaNova.put(obj)
                }
            }

            // limita a 20 itens
            val finalLista = JSONArray()
            val max = minOf(listaNova.length(), 20)

            for (i in 0 until max) {
                finalLista.put(listaNova.getJSONObject(i))
            }

            prefs.edit()
                .putString(continueListKey, finalLista.toString())
                .apply()

        } catch (_: Exception) {
        }
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, the marks are removed,
     * and only a-z and 0-9 remain: "Canal São-Paulo 2" becomes "canalsaopaulo2". Names written
     * only in non-Latin letters become blank, and groupChannels skips them.
     */
    private fun normalizeName(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        val withoutAccents = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        return withoutAccents
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")
            .trim()
    }

    private fun resolveAndPlay(rawUrl: String?, logoUrl: String?) {
        val url = rawUrl?.trim().orEmpty()

        if (url.isBlank()) {
            return
        }

        // currentUrl is set before resolution so that applyResolvedUrl can tell whether the user
        // switched channels in the meantime.
        currentUrl = url
        loadingImage.visibility = View.VISIBLE

        // Plays and records continue-watching only while the screen is resumed and not in
        // fullscreen; the history stores the resolved URL.
        fun playResolvedUrl(resolvedUrl: String) {
            currentStreamUrl = resolvedUrl

            if (isResumed && !inFullscreen && !isFinishing && !isDestroyed) {
                playUrlIfResumed(resolvedUrl)

                addToContinueList(
                    nome = currentChannelName,
                    url = resolvedUrl,
                    logo = logoUrl.orEmpty(),
                    streamId = currentVariant?.item?.id ?: streamId
                )
            }
        }

        // .m3u playlists are fetched on the executor; any other URL plays at once on the calling
        // thread.
        if (isM3uPlaylist(url)) {
            executor.execute {
                resolveRedirectAsync(url, ::playResolvedUrl)
            }
        } else {
            playResolvedUrl(url)
        }
    }

    private fun resolveRedirectAsync(
        originalUrl: String,
        onResolved: (String) -> Unit
    ) {
        // Blocking resolution on the worker; the callback is then posted to the main thread.
        val resolvedUrl = resolveHlsUrl(originalUrl)

        mainHandler.post {
            applyResolvedUrl(originalUrl, onResolved, resolvedUrl)
        }
    }

    private fun requestSubscriptionCheckIfNeeded() {
        val rawMac = try {
            val map = UserDatabase(this).loadUser()
            (map?.get("mac") as String?) ?: ""
        } catch (_: Exception) { "" }
        if (rawMac.isBlank()) return
        // Only hex digits are kept and uppercased, so "0a-1b" is sent as "0A1B".
        val cleanMac = rawMac.replace(Regex("[^A-Fa-f0-9]"), "").uppercase(Locale.ROOT)
        executor.execute {
            checkSubscriptionOnline(cleanMac)
        }
    }

    /**
     * Posts the MAC as form data to PanelApi.getAuthUrl and continues only when the JSON status is
     * "ok"; the vencimento value (0 when missing) goes to SubscriptionNotifier on the main thread.
     * Network errors and bodies that are not JSON end silently.
     */
    private fun checkSubscriptionOnline(mac: String) {
        try {
            val form = FormBody.Builder().add("mac", mac).build()
            val request = Request.Builder().url(PanelApi.getAuthUrl()).post(form).build()
            val response = currentHttpClient().newCall(request).execute()
            val body = response.body?.string() ?: ""
            response.close()

            val json = JSONObject(body)
            if (json.optString("status") != "ok") return

            val expiry = json.optLong("vencimento", 0L)
            mainHandler.post {
                if (!isFinishing && !isDestroyed) {
                    SubscriptionNotifier.INSTANCE.checkSubscription(this, expiry)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A resolution is applied only while the screen is active and currentUrl is still the URL it
     * started from; a newer channel tap makes the older result disappear.
     */
    private fun applyResolvedUrl(
        originalUrl: String,
        onResolved: (String) -> Unit,
        resolvedUrl: String
    ) {
        if (
            !isFinishing &&
            !isDestroyed &&
            isResumed &&
            !inFullscreen &&
            currentUrl == originalUrl
        ) {
            onResolved(resolvedUrl)
        }
    }

    private fun playUrlIfResumed(url: String) {
        if (!isResumed || inFullscreen || isFinishing || isDestroyed) return

        try {
            currentStreamUrl = url
            // Stopping and clearing first discards the previous stream; on failure the loading
            // GIF, which resolveAndPlay showed, is hidden.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(buildMediaItem(url))
            player.prepare()
            player.playWhenReady = true
        } catch (_: Exception) {
            loadingImage.visibility = View.GONE
        }
    }

    /**
     * Hands the live player to PlayerActivityTv if it has a loaded stream, otherwise pauses it;
     * reuse_live_player tells the fullscreen screen which case applies.
     */
    private fun openFullscreenPlayer(
        url: String? = null,
        name: String? = null,
        channelStreamId: Int? = null,
        logo: String? = null,
        guestPublicChannel: Boolean = false
    ) {
        // An explicit URL wins over currentUrl; with neither, nothing opens.
        var targetUrl = url?.trim().orEmpty()
        if (targetUrl.isBlank()) {
            targetUrl = currentUrl.trim()
        }

        if (targetUrl.isBlank()) {
            Toast.makeText(this, "Escolha um canal primeiro", Toast.LENGTH_SHORT).show()
            return
        }

        // Set before the hand-off so that onPause and onStop, triggered by the launch, leave the
        // player running and no pending resolution starts inline playback.
        inFullscreen = true
        isResumed = false

        // Tenta entregar o player atual ao PlayerActivityTv sem recriá-lo.
        // Se qualquer etapa falhar, mantém o player local visível.
        val reusable = try {
            // Reuse needs a player that has items and is not idle, meaning it was prepared and not
            // stopped.
            player.mediaItemCount > 0 &&
                    player.playbackState != Player.STATE_IDLE &&
                    !isFinishing &&
                    !isDestroyed
        } catch (_: Throwable) {
            false
        }

        var reuse: Boolean
        if (reusable) {
            try {
                // Detached from the inline view before activation so the fullscreen screen can
                // attach it.
                playerView.player = null
                val streamUrl = if (currentStreamUrl.isBlank()) targetUrl else currentStreamUrl
                val title = name ?: currentChannelName
                val sessionLogo = logo?.takeUnless { it.isBlank() }
                    ?: currentVariant?.item?.logo
                    ?: currentChannel?.logo
                    ?: ""
                val resolvedStreamId = channelStreamId ?: currentVariant?.item?.id ?: streamId
                PlayerSessionManager.instance.activate(
                    PlayerSessionManager.PlayerSession(
                        player,
                        targetUrl,
                        streamUrl,
                        title,
                        sessionLogo,
                        resolvedStreamId
                    )
                )
                reuse = true
            } catch (_: Throwable) {
                // If activation fails, the player goes back to the inline view paused, and the
                // fullscreen screen is told not to reuse it.
                try {
                    playerView.player = player
                    player.playWhenReady = false
                    player.pause()
                } catch (_: Throwable) {}
                reuse = false
            }
        } else {
            try {
                player.playWhenReady = false
                player.pause()
            } catch (_: Exception) {
            }
            reuse = false
        }

        val intent = Intent(this, PlayerActivityTv::class.java).apply {
            putExtra("reuse_live_player", reuse)
            putExtra("url", targetUrl)
            putExtra("nome", name ?: currentChannelName)
            // The stream id falls back from the argument to the variant id to streamId;
            // onActivityResult reads the "nome" and "stream_id" keys back.
            putExtra("stream_id", channelStreamId ?: currentVariant?.item?.id ?: streamId)
            if (guestPublicChannel) {
                putExtra("guest_public_channel", true)
            }
            val posterUrl = logo?.takeUnless { it.isBlank() }
                ?: currentVariant?.item?.logo
                ?: currentChannel?.logo
            if (!posterUrl.isNullOrBlank()) {
                putExtra("logo", posterUrl)
            }
        }

        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 999)
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (_: Throwable) {
            // If the launch throws, both flags are restored and any activated session is taken
            // back, so the inline player keeps working.
            inFullscreen = false
            isResumed = true
            val recovered = PlayerSessionManager.instance.takeActiveSession()
            if (recovered != null) {
                player = recovered.player
                playerView.player = player
                runCatching { player.playWhenReady = true }
            }
            Toast.makeText(this, "Não foi possível abrir a tela cheia", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * All bottom-bar navigation goes through GuestAccess.startActivityGuarded.
     */
    private fun navigateTo(intent: Intent) {
        GuestAccess.startActivityGuarded(this, intent)
    }

    private fun setupClickListeners() {
        findViewById<View>(R.id.navHome)?.setOnClickListener {
            navigateTo(Intent(this, HomeActivity::class.java))
        }
        findViewById<View>(R.id.navMovies)?.setOnClickListener {
            navigateTo(Intent(this, MoviesActivity::class.java))
        }
        findViewById<View>(R.id.navSeries)?.setOnClickListener {
            navigateTo(Intent(this, SeriesActivity::class.java))
        }
        findViewById<View>(R.id.navDownloads)?.setOnClickListener {
            navigateTo(Intent(this, DownloadsActivity::class.java))
        }
        findViewById<View>(R.id.navLive)?.setOnClickListener {
            // Já está na tela ao vivo — sem ação
        }
    }

    /**
     * A function object that behaves like { it.trim() }.
     */
    object StringTrimmer : (String) -> String {
        override fun invoke(raw: String): String { return raw.trim() }
    }

    /**
     * Orders variants by ascending priority.
     */
    private class ByFirstKeyComparator : Comparator<ChannelVariant> {
        override fun compare(a: ChannelVariant, b: ChannelVariant): Int {
            return compareValues(a.priority, b.priority)
        }
    }

    /**
     * Wraps another comparator and breaks its ties by the quality label text.
     */
    private class ThenBySecondKeyComparator(private val src: Comparator<ChannelVariant>) : Comparator<ChannelVariant> {
        override fun compare(a: ChannelVariant, b: ChannelVariant): Int {
            return src.compare(a, b).takeIf { it != 0 } ?: compareValues(a.qualityLabel, b.qualityLabel)
        }
    }

    /**
     * Wraps another comparator and breaks its ties by the item name.
     */
    private class ThenByNestedKeyComparator(private val src: Comparator<ChannelVariant>) : Comparator<ChannelVariant> {
        override fun compare(a: ChannelVariant, b: ChannelVariant): Int {
            val before = src.compare(a, b)
            return if (before != 0) before else compareValues(a.item.name, b.item.name)
        }
    }
}

/*
 * Shows the details screen for one movie. It reads title, url, logo and category from the
 * launching Intent, fills any blank ones from CatalogRepository and then from a cached movies.json
 * list, and shows the poster at once. It then loads TMDB metadata (overview, rating, year,
 * runtime, genres, backdrop) from the disk cache, then the memory LRU, then the network on a
 * worker thread. Each load is tagged with an id from requestCounter, so replies that are outdated,
 * or that arrive after onDestroy, are dropped before they bind on the main thread. A second worker
 * thread picks up to 12 related movies, and renderRelatedList builds their cards in code. The
 * play, cast, download and favourite buttons all read the shared title/url/logo/category fields,
 * so onCreate must settle those fields before any button can be used.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.random.RandomKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string fields are written on the main thread in onCreate. They are later read from worker
 * threads in openPlayer, saveMovieToRepo, loadRelated and fetchTmdbDetails, so those threads see
 * whatever values onCreate last assigned.
 */
public final class MovieDetailsActivity extends Activity {
    /**
     * Bound to the main looper. Every UI update that starts on a worker thread (meta binding,
     * player launch, related list) is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView txtTitle, txtDescription, txtAudio;
    private Button btnPlay;
    private ImageButton btnDownload;
    private ImageButton btnShare;
    private ImageButton btnFavHeart;

    /**
     * Filled from the "tmdb_force_id" extra, with 0 as the default. Any value of 0 or less makes
     * fetchTmdbDetails search TMDB by title instead of fetching a known id. The value is also the
     * first part of cacheKey, so the same title with and without a forced id is cached separately.
     */
    private int tmdbForceId = 0;
    private ImageView imgBackdrop, imgPoster, imgLogo;
    private RatingBar ratingBar;
    private LinearLayout relatedContainer;

    private ProgressBar loadingMeta;
    private LinearLayout metaBox;

    private TextView txtRating, txtYear, txtGenres, txtRuntime;
    private TextView promoView, btnToggleDescription;
    private TextView yearRow, genresRow;

    private SharedPreferences prefs;
    private CatalogRepository repo;

    /**
     * Sent as the api_key query parameter on both TMDB requests built in fetchTmdbDetails.
     */
    private final String tmdbApiKey = "YOUR_TMDB_API_KEY";

    /**
     * Built on the first fetchUrl call and then reused for every later request from this screen.
     */
    private final Lazy<OkHttpClient> httpClient = LazyKt.lazy(() -> new OkHttpClient());

    /**
     * Holds the catalog lists that readCachedList reads, such as movies.json. The directory is
     * created under the app's private files dir when it does not exist yet.
     */
    private File iptvCacheDir() {
        File dir = new File(getFilesDir(), "iptv_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File cacheFile(String name) {
        return new File(iptvCacheDir(), name);
    }

    /**
     * Makes a file name from a cache key by turning every character outside letters, digits,
     * underscore, hyphen and dot into an underscore. For example, key "0|matrix reloaded" becomes
     * meta_0_matrix_reloaded.json.
     */
    private File metaFileFor(String key) {
        String safe = new Regex("[^a-zA-Z0-9_\\-\\.]")
                .replace(key, "_");
        return new File(tmdbCacheDir(), "meta_" + safe + ".json");
    }

    /**
     * A separate folder for the per-title metadata JSON written by saveMeta.
     */
    private File tmdbCacheDir() {
        File dir = new File(getFilesDir(), "tmdb_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * After the extras are read in onCreate none of these is null. An empty string means unknown,
     * and later steps fill it from the repository or movies.json.
     */
    private String title = "", url = "", logo = "", category = "", appLogo = "";
    /**
     * Holds the id of the current meta load. startLoading and onDestroy both increment it, and
     * fetchMeta and bindMeta drop any work whose id no longer equals the current value.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Maps a lowercased, trimmed backdrop URL to the first URL string seen for it. It holds up to
     * 90 entries and is guarded by synchronized blocks.
     */
    private final LruCache<String, String> backdropUrlCache = new LruCache<String, String>(90);

    // Cache em memória (LRU básico)
    private final LruCache<String, JSONObject> metaCache = new LruCache<String, JSONObject>(60);

    /**
     * Default Glide options, created on first use. The backdrop, poster and app logo loads each
     * use their own instance.
     */
    private final Lazy<RequestOptions> backdropOptions = LazyKt.lazy(() -> new RequestOptions());
    private final Lazy<RequestOptions> posterOptions = LazyKt.lazy(() -> new RequestOptions());
    private final Lazy<RequestOptions> logoOptions = LazyKt.lazy(() -> new RequestOptions());

    private final LruCache<String, String> imageUrlCache = new LruCache<String, String>(120);

    // Lembra o backdrop já aplicado (evita re-disparar Glide)
    private String currentBackdrop = "";

    /**
     * Example: title "Matrix (1999) 4K" with tmdbForceId 0. cleanTitle removes "(1999)" and "4K",
     * leaving "Matrix", so the key is "0|matrix".
     */
    private String cacheKey() {
        String t = cleanTitle(title);
        String key = t.toLowerCase(Locale.ROOT);
        return tmdbForceId + "|" + key;
    }

    /**
     * Files shorter than 10 bytes count as missing. Any read or JSON parse error also returns
     * null, which makes startLoading fall through to the memory cache and the network.
     */
    private JSONObject readCachedMeta(String key) {
        try {
            File file = metaFileFor(key);
            if (!file.exists() || file.length() < 10) return null;
            String text = FilesKt.readText(file, Charsets.UTF_8);
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the previous file for this key. A write failure is ignored, so the entry then
     * lives only in metaCache until the next successful fetch.
     */
    private void saveMeta(String key, JSONObject meta) {
        try {
            FilesKt.writeText(metaFileFor(key), meta.toString(), Charsets.UTF_8);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanelApi.initialize(this);
        setContentView(R.layout.activity_movie_details);
        AccentTheme.applyBlackBackground(this, R.id.root);
        setupNavButtons();
        AccentTheme.styleMenuItems(this, R.id.navMovies);
        // Only registers an insets listener here. The padding and height changes run later, when
        // the system dispatches insets to the root view.
        applyWindowInsets();

        prefs = getSharedPreferences("iptv_player", MODE_PRIVATE);
        repo = new CatalogRepository(this);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtAudio = (TextView) findViewById(R.id.txtAudio);

        // Player
        btnPlay = (Button) findViewById(R.id.btnPlay);
        // btnShare must be assigned before setupCastButton runs further down, because that method
        // restyles it.
        btnShare = (ImageButton) findViewById(R.id.btnShare);
        btnFavHeart = (ImageButton) findViewById(R.id.btnFavHeart);
        AccentTheme.styleViews(this, R.id.btnClose, R.id.btnOptions, R.id.btnShare, R.id.btnFavHeart, R.id.btnDownload);
        AccentTheme.styleButton(btnPlay, this, 31);
        // At this point promoView and btnToggleDescription are still null, so only the poster card
        // background is set. A second call after those views are found completes the theming.
        applyAccentTheme();

        // Botão X fecha a tela
        try {
            View btnClose = findViewById(R.id.btnClose);
            if (btnClose != null) {
                // Finishes the activity. The surrounding try lets layouts without a close button
                // still open the screen.
                btnClose.setOnClickListener(v -> closeScreen(v));
            }
        } catch (Exception ignored) {}

        setupCastButton();

        imgBackdrop = (ImageView) findViewById(R.id.imgBackdrop);
        imgPoster = (ImageView) findViewById(R.id.imgPoster);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        relatedContainer = (LinearLayout) findViewById(R.id.relatedContainer);

        // Installs a rounded outline on infoPanel, if present, before any content loads.
        clipBackdropCorners();

        // Sets the hero height before loadBackdrop reads heroContainer's layout height to size the
        // Glide request.
        sizeHeroImage();

        // Meta ui
        loadingMeta = (ProgressBar) findViewSafe(R.id.loadingMeta);
        // A detached fallback ProgressBar. It keeps the later setVisibility calls in startLoading,
        // fetchMeta and bindMeta from hitting null when the layout lacks this view.
        if (loadingMeta == null) {
            loadingMeta = new ProgressBar(this);
            loadingMeta.setVisibility(View.GONE);
        }

        // Same fallback idea as loadingMeta: a detached LinearLayout, so later setAlpha calls
        // always have a target.
        metaBox = (LinearLayout) findViewSafe(R.id.metaBox);
        if (metaBox == null) {
            metaBox = new LinearLayout(this);
            metaBox.setVisibility(View.VISIBLE);
        }

        // UI do meta
        txtRating = (TextView) findViewSafe(R.id.txtRating);
        txtYear = (TextView) findViewSafe(R.id.txtYear);
        txtGenres = (TextView) findViewSafe(R.id.txtGenres);
        txtRuntime = (TextView) findViewSafe(R.id.txtRuntime);
        promoView = (TextView) findViewSafe(R.id.txtPromo);
        btnToggleDescription = (TextView) findViewSafe(R.id.btnToggleDescription);
        yearRow = (TextView) findViewSafe(R.id.yearRow);
        genresRow = (TextView) findViewSafe(R.id.genresRow);

        // Runs again now that promoView and btnToggleDescription exist, so the promo is hidden and
        // the toggle gets the accent color.
        applyAccentTheme();
        // força cor do ícone (não some no fundo escuro)
        btnFavHeart.setImageTintList(null);

        // Each string extra is turned into "" when absent, so the rest of onCreate never sees
        // null.
        title = getIntent().getStringExtra("title");
        if (title == null) title = "";
        url = getIntent().getStringExtra("url");
        if (url == null) url = "";
        logo = getIntent().getStringExtra("logo");
        if (logo == null) logo = "";
        category = getIntent().getStringExtra("category");
        if (category == null) category = "";
        appLogo = getIntent().getStringExtra("app_logo");
        if (appLogo == null) appLogo = "";
        tmdbForceId = getIntent().getIntExtra("tmdb_force_id", 0);

        // Guest gate. In guest mode, unless the Intent marks the item free or its category counts
        // as free, the premium dialog opens and onCreate returns. In that case no listeners are
        // attached and no loading starts. Only the category from the Intent is checked here,
        // before any repository lookup.
        if (GuestAccess.isGuestMode(this)
                && !getIntent().getBooleanExtra("guest_free", false)
                && !GuestAccess.isFreeContent(category)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }

        // A title of only whitespace becomes "", so the blank checks below treat it as missing.
        if (StringsKt.isBlank(title)) title = "";
        txtTitle.setText(title);
        // Picks the audio label from the uppercase title. "Filme Legendado" becomes "FILME
        // LEGENDADO", which contains "LEG", so the label reads LEG; any title without that
        // substring gets DUB.
        txtAudio.setText(title.toUpperCase(Locale.ROOT).contains("LEG") ? "LEG" : "DUB");
        // placeholders (vamos trocar pelo TMDB)
        if (txtRating != null) txtRating.setText("★ 0,0");
        if (txtYear != null) txtYear.setText("");
        if (txtGenres != null) {
            String g = StringsKt.trim(category).toString();
            txtGenres.setText(StringsKt.isBlank(g) ? "Filme" : g);
        }
        if (txtRuntime != null) txtRuntime.setText("");

        // Both rows stay hidden until bindMeta finds a non-blank year.
        if (yearRow != null) yearRow.setVisibility(View.GONE);
        if (genresRow != null) genresRow.setVisibility(View.GONE);

        ratingBar.setRating(0f);

        txtDescription.setText("");
        txtDescription.setTextColor(Color.parseColor("#EDEDED"));
        // Expand/collapse da descrição
        if (btnToggleDescription != null) {
            // The expanded state is read from maxLines rather than a flag. adjustLayoutForScreen
            // sets the description to 2, 3 or 4 lines, so the first tap always expands it to 20
            // lines and the next tap collapses it to 5.
            btnToggleDescription.setOnClickListener(v -> {
                boolean expanded = txtDescription.getMaxLines() > 5;
                if (expanded) {
                    txtDescription.setMaxLines(5);
                    btnToggleDescription.setText("Ver mais");
                } else {
                    txtDescription.setMaxLines(20);
                    btnToggleDescription.setText("Ver menos");
                }
            });
        }

        // Clears the backdrop so the only image it shows comes from loadBackdrop.
        try { imgBackdrop.setImageDrawable(null); } catch (Exception ignored) {}

        // Logo pequena do app (se tiver)
        if (appLogo.length() > 0) {
            Glide.with(this)
                    .load(appLogo)
                    .apply(logoOptions.getValue())
                    .into(imgLogo);
        }
        // Needs imgPoster, txtTitle, txtDescription, btnPlay and the posterCard view, all found
        // above, because it resizes them directly.
        adjustLayoutForScreen();

        // Completa os dados a partir do repositório
        if (!StringsKt.isBlank(title)) {
            try {
                MovieItem fav = repo.findMovieByName(title);
                if (fav != null) {
                    if (StringsKt.isBlank(url)) url = fav.getUrl();
                    if (StringsKt.isBlank(logo)) logo = !StringsKt.isBlank(fav.getLogo()) ? fav.getLogo() : fav.getUrl();
                    if (StringsKt.isBlank(category)) category = fav.getCategory();
                    if (StringsKt.isBlank(title)) title = fav.getName();
                    txtTitle.setText(title);
                }
            } catch (Exception e) { /* ignore */ }
        }

        // Se vierem parâmetros incompletos, tenta encontrar no próprio movies.json do app
        if (StringsKt.isBlank(url) || StringsKt.isBlank(logo) || StringsKt.isBlank(category)) {
            final JSONObject localData = findLocalMovie(title);
            if (localData != null) {
                if (StringsKt.isBlank(url)) url = StringsKt.trim(localData.optString("url", "")).toString();
                if (StringsKt.isBlank(logo)) logo = StringsKt.trim(localData.optString("logo", localData.optString("poster", ""))).toString();
                if (StringsKt.isBlank(category)) category = StringsKt.trim(localData.optString("category", "")).toString();
                if (StringsKt.isBlank(title)) title = StringsKt.trim(localData.optString("name", localData.optString("movie", ""))).toString();
                try {
                    txtTitle.setText(title);
                } catch (Exception ignored) {}
            }
        }

        // Runs again because category may have been filled by the lookups above.
        if (txtGenres != null) {
            String g = StringsKt.trim(category).toString();
            txtGenres.setText(StringsKt.isBlank(g) ? "Filme" : g);
        }

        // Mostra a capa imediatamente (sem depender do TMDB)
        if (logo.length() > 0) {
            Glide.with(this)
                    .load(logo)
                    .apply(posterOptions.getValue())
                    .override(dp(170), dp(220))
                    .into(imgPoster);
        } else {
            // With no logo at all, the poster saved by the repository for this title is tried. On
            // a hit, logo is also set so that play, download and cast pass it on.
            try {
                // fallback: pôster salvo no repositório
                String persisted = repo.findMoviePoster(title);
                if (!StringsKt.isBlank(persisted)) {
                    logo = persisted;
                    Glide.with(this)
                            .load(logo)
                            .apply(posterOptions.getValue())
                            .override(dp(195), dp(280))
                            .into(imgPoster);
                }
            } catch (Exception ignored) {}
        }

        // Favorito inicial
        refreshFavoriteState();

        // ---------------- Ações ----------------
        btnPlay.setOnClickListener(v -> {
            // Ao iniciar o player, salva em Recentes
            saveMovieToRepo();
            openPlayer(title, logo);
        });

        // Sends the movie to a TV through playMovie. setupCastButton relabels this share button as
        // a cast button.
        btnShare.setOnClickListener(v -> playMovie());
        // The toggle works only when the repository already has an item with this name; otherwise
        // the tap does nothing. It passes the stored item's logo, url and category rather than the
        // screen's fields.
        btnFavHeart.setOnClickListener(v -> {
            // Marca/desmarca usando o item real salvo (mantém logo/url do repo)
            MovieItem item = repo.findMovieByName(title);
            if (item == null) {
                return;
            }
            repo.toggleFavorite(
                    "movie",
                    item.getName(),
                    item.getLogo(),
                    item.getUrl(),
                    item.getCategory()
            );
            refreshFavoriteState();
        });

        // Mirrors focus into the selected state so the heart shows as highlighted under D-pad
        // focus.
        btnFavHeart.setOnFocusChangeListener((v, hasFocus) -> {
            try { v.setSelected(hasFocus); } catch (Exception ignored) {}
        });

        btnDownload = (ImageButton) findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(v -> {
            // Guests always get the premium dialog instead of a download.
            if (GuestAccess.isGuestMode(this)) {
                GuestAccess.showPremiumDialog(this, false);
                return;
            }
            startDownload();
        });

        // Starts the metadata load and the related-movies load, each on its own worker thread.
        startLoading();
        loadRelated();
    }

    @Override
    protected void onDestroy() {
        // Invalida respostas de meta ainda pendentes
        requestCounter.incrementAndGet();
        try {
            // Cancels pending Glide loads for the three image views.
            Glide.with(this).clear(imgBackdrop);
            Glide.with(this).clear(imgPoster);
            Glide.with(this).clear(imgLogo);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Applies the accent again on return, so a color changed on another screen shows here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try { AccentTheme.styleMenuItems(this, R.id.navMovies); } catch (Exception ignored) {}
        try {
            AccentTheme.styleButton(btnPlay, this, 31);
            applyAccentTheme();
        } catch (Exception ignored) {}
    }

    /**
     * Hides the promo view, tints the description toggle with the accent color and resets the
     * poster card background. Any failure, including a missing view, is ignored.
     */
    private void applyAccentTheme() {
        try {
            int accent = AccentTheme.INSTANCE.accentColor(this);

            View promo = promoView;
            if (promo != null) promo.setVisibility(View.GONE);

            if (btnToggleDescription != null) btnToggleDescription.setTextColor(accent);

            // Fundo do card da capa
            View posterCard = findViewById(R.id.posterCard);
            if (posterCard != null) posterCard.setBackground(getDrawable(R.drawable.bg_poster_card));
        } catch (Exception ignored) {}
    }

    // ---------------- Downloads ----------------
    private void startDownload() {
        String finalUrl = buildDnsUrl(url);
        if (StringsKt.isBlank(finalUrl)) {
            Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadDialogHelper.INSTANCE.showDownloadDialog(this, new DownloadDialogHelper.DownloadPayload(
                StringsKt.isBlank(title) ? "Filme" : title,
                finalUrl,
                logo,
                "movie",
                "Baixando filme...",
                StringsKt.isBlank(title) ? "filme" : title
        ));
    }

    // ---------------- Player / TV ----------------
    private void openPlayer(String name, String fallbackLogo) {
        new Thread(() -> {
            MovieItem item = null;
            try {
                item = repo.findMovieByName(name);
            } catch (Exception ignored) {}
            try {
                if (item == null) {
                    item = findLocalItem(name);
                }
                String rawUrl = url;
                if (StringsKt.isBlank(rawUrl)) {
                    rawUrl = item != null ? item.getUrl() : "";
                }
                final String playUrl = StringsKt.trim(rawUrl).toString();

                String rawTitle = title;
                if (StringsKt.isBlank(rawTitle)) {
                    rawTitle = item != null ? item.getName() : name;
                }
                final String playTitle = StringsKt.trim(rawTitle).toString();

                String rawLogo = logo;
                if (StringsKt.isBlank(rawLogo)) {
                    String itemLogo = item != null ? item.getLogo() : null;
                    if (itemLogo != null) {
                        rawLogo = itemLogo;
                    } else {
                        rawLogo = fallbackLogo != null ? fallbackLogo : "";
                    }
                }
                final String playLogo = StringsKt.trim(rawLogo).toString();

                if (StringsKt.isBlank(playUrl)) return;

                // startActivity has to run on the main thread, so the Intent is built inside a
                // posted runnable. The DNS rewrite is applied at that point.
                mainHandler.post(() -> {
                    try {
                        Intent intent = new Intent(this, PlayerActivity.class)
                                .putExtra("url", buildDnsUrl(playUrl))
                                .putExtra("title", playTitle)
                                .putExtra("logo", playLogo)
                                .putExtra("cover", playLogo);
                        String backdrop = currentBackdrop;
                        startActivity(intent.putExtra("backdrop", !StringsKt.isBlank(backdrop) ? backdrop : playLogo));
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }).start();
    }

    // Troca o host da URL pelo DNS selecionado nas preferências
    private String buildDnsUrl(String rawUrl) {
        try {
            String dns = prefs.getString("dns_selected", "");
            dns = StringsKt.trim(dns != null ? dns : "").toString();
            while (dns.endsWith("/")) dns = dns.substring(0, dns.length() - 1);
            if (StringsKt.isBlank(dns)) return rawUrl;

            Uri u = Uri.parse(rawUrl);
            String path = u.getEncodedPath();
            if (path == null) return rawUrl;
            String query = u.getEncodedQuery();
            return dns + path + (query != null ? "?" + query : "");
        } catch (Exception e) {
            return rawUrl;
        }
    }

    /**
     * Casts with the DNS-rewritten URL. The streaming flag is true when the lowercased URL
     * contains ".m3u8" or ".mpd", so an HLS or DASH URL is flagged and a plain file URL is not.
     */
    private void playMovie() {
        String finalUrl = buildDnsUrl(url);
        if (StringsKt.isBlank(finalUrl)) {
            Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show();
            return;
        }

        CastHelper.INSTANCE.castToTv(
                this,
                title,
                category,
                finalUrl,
                logo,
                finalUrl.toLowerCase(Locale.ROOT).contains(".m3u8")
                        || finalUrl.toLowerCase(Locale.ROOT).contains(".mpd"),
                false
        );
    }

    /**
     * Returns null instead of throwing when the id is absent from the layout or the lookup fails.
     * Callers use it for optional views.
     */
    private View findViewSafe(int id) {
        View view = null;
        try {
            view = findViewById(id);
        } catch (Exception ignored) {}
        return view;
    }

    // ===================== TMDB =====================

    private JSONObject findLocalMovie(final String rawName) {
        String name = StringsKt.trim(rawName).toString();
        if (StringsKt.isBlank(name)) return null;

        JSONArray arr = readCachedList("movies.json");
        if (arr == null) return null;

        String nNorm = normalizeTitle(name);
        int bestScore = -1;
        JSONObject best = null;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;

            String itName = StringsKt.trim(it.optString("name", it.optString("movie", ""))).toString();
            String itUrl = StringsKt.trim(it.optString("url", "")).toString();
            if (StringsKt.isBlank(itName) || StringsKt.isBlank(itUrl)) continue;

            int s = titleSimilarity(nNorm, normalizeTitle(itName));
            if (s > bestScore) {
                bestScore = s;
                best = it;
                if (bestScore >= 99) break;
            }
        }

        return best;
    }

    /**
     * Converts the best movies.json match into a MovieItem. It returns null when that entry has no
     * name or url after trimming.
     */
    private MovieItem findLocalItem(String name) {
        JSONObject object = findLocalMovie(name);
        if (object == null) return null;

        String itemName = StringsKt.trim(object.optString("name", object.optString("movie", ""))).toString();
        String itemLogo = StringsKt.trim(object.optString("logo", object.optString("poster", ""))).toString();
        String itemUrl = StringsKt.trim(object.optString("url", "")).toString();
        String itemCategory = StringsKt.trim(object.optString("category", "")).toString();
        if (!StringsKt.isBlank(itemName) && !StringsKt.isBlank(itemUrl)) {
            return new MovieItem(itemName, itemLogo, itemUrl, itemCategory, null);
        }
        return null;
    }

    /**
     * Expects a JSON object with an "items" array. A missing file, a file under 10 bytes, a
     * missing key or any parse error gives null.
     */
    private JSONArray readCachedList(String name) {
        JSONArray array = null;
        try {
            File file = cacheFile(name);
            if (file.exists() && file.length() >= 10L) {
                String text = FilesKt.readText(file, Charsets.UTF_8);
                array = new JSONObject(text).optJSONArray("items");
            }
        } catch (Exception ignored) {}
        return array;
    }

    /**
     * The disk copy is bound first, then the memory copy, so the memory copy's text wins when both
     * exist. A disk hit is promoted into metaCache. In every case fetchMeta runs afterwards to
     * refresh from TMDB. Because loadBackdrop accepts only one URL, the first cached backdrop
     * stays on screen.
     */
    private void startLoading() {
        final int reqId = requestCounter.incrementAndGet();
        final String key = cacheKey();

        loadingMeta.setVisibility(View.VISIBLE);
        try { metaBox.setAlpha(0.92f); } catch (Exception ignored) {}

        // Mostra primeiro o que estiver em disco, depois atualiza pela rede
        JSONObject diskMeta = readCachedMeta(key);
        if (diskMeta != null) {
            bindMeta(reqId, diskMeta, true);
        }

        JSONObject memoryMeta;
        synchronized (metaCache) { memoryMeta = metaCache.get(key); }

        if (memoryMeta != null) {
            bindMeta(reqId, memoryMeta, true);
            new Thread(() -> fetchMeta(reqId, key)).start();
            return;
        }

        if (diskMeta != null) {
            synchronized (metaCache) { metaCache.put(key, diskMeta); }
            new Thread(() -> fetchMeta(reqId, key)).start();
            return;
        }

        new Thread(() -> fetchMeta(reqId, key)).start();
    }

    // Recebe o id da requisição para descartar respostas antigas
    private void fetchMeta(int reqId, String key) {
        if (reqId != requestCounter.get()) return;

        JSONObject json = null;
        try { json = fetchTmdbDetails(); } catch (Exception ignored) {}

        final JSONObject out = json;

        if (out != null) {
            synchronized (metaCache) { metaCache.put(key, out); }
            saveMeta(key, out);
        }

        mainHandler.post(() -> {
            if (reqId != requestCounter.get()) return;
            if (out != null) bindMeta(reqId, out, false);
            else {
                loadingMeta.setVisibility(View.GONE);
                try { metaBox.setAlpha(1f); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * A blocking call, so it runs only from worker threads. It returns "" when the response has no
     * body, and try-with-resources closes the response.
     */
    private String fetchUrl(String address) throws IOException {
        Request request = new Request.Builder().url(address).get().build();
        try (Response response = httpClient.getValue().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) return "";
            return body.string();
        }
    }

    /**
     * Builds a compact meta object with the keys ok, overview, rating, year, runtime, genres and
     * backdrop. bindMeta reads the same keys and saveMeta stores this object, so cached files and
     * fresh results share one format. It returns null when the cleaned title is blank, the search
     * finds nothing, or a body is blank.
     */
    private JSONObject fetchTmdbDetails() throws IOException, JSONException {
        String rawName = title;
        String query = cleanTitle(rawName);
        if (StringsKt.isBlank(query)) return null;

        // Usa o id recebido; sem id, procura o melhor resultado da busca
        int forceId = tmdbForceId;
        if (forceId <= 0) forceId = 0;

        if (forceId <= 0) {
            // The search uses the cleaned title, URL-encoded as UTF-8, with results in pt-BR.
            String searchUrl = "https://api.themoviedb.org/3/search/movie?api_key=" + tmdbApiKey
                    + "&language=pt-BR&query=" + URLEncoder.encode(query, "UTF-8");

            final String searchBody = fetchUrl(searchUrl);

            if (StringsKt.isBlank(searchBody)) {
                return null;
            }

            JSONObject searchObj = new JSONObject(searchBody);
            JSONArray results = searchObj.optJSONArray("results");
            if (results == null) return null;
            if (results.length() <= 0) return null;

            String qNorm = normalizeTitle(query);
            int bestScore = -1;
            JSONObject bestObj = null;

            // Uses the same best-score loop as findLocalMovie. The first result with the highest
            // score wins, and a score of 99 or more ends the loop.
            for (int i = 0; i < results.length(); i++) {
                JSONObject movie = results.optJSONObject(i);
                if (movie == null) continue;

                String t = StringsKt.trim(movie.optString("title", movie.optString("name", ""))).toString();
                if (StringsKt.isBlank(t)) continue;

                String tNorm = normalizeTitle(t);
                int score = titleSimilarity(qNorm, tNorm);

                if (score > bestScore) {
                    bestScore = score;
                    bestObj = movie;
                    if (bestScore >= 99) break; // match forte
                }
            }

            // A best match without a positive "id" gives up here, so no detail request is made.
            forceId = (bestObj != null) ? bestObj.optInt("id", 0) : 0;
            if (forceId <= 0) return null;
        }

        // pega o detalhe do melhor id
        String detailUrl = "https://api.themoviedb.org/3/movie/" + forceId
                + "?api_key=" + tmdbApiKey + "&language=pt-BR";

        final String detailBody = fetchUrl(detailUrl);

        if (StringsKt.isBlank(detailBody)) {
            return null;
        }

        JSONObject movie = new JSONObject(detailBody);

        // Absent fields default to an empty string or 0, so the meta object always has every key.
        String overview = StringsKt.trim(movie.optString("overview", "")).toString();
        double vote = movie.optDouble("vote_average", 0.0);
        String backdropPath = StringsKt.trim(movie.optString("backdrop_path", "")).toString();

        String rdRaw = StringsKt.trim(movie.optString("release_date", "")).toString();

        int runtime = movie.optInt("runtime", 0); // em minutos

        JSONArray genres = movie.optJSONArray("genres");
        List<String> gen = new ArrayList<String>();
        if (genres != null) {
            for (int i = 0; i < genres.length(); i++) {
                JSONObject g = genres.optJSONObject(i);
                String genreName = g == null ? null : StringsKt.trim(g.optString("name", "")).toString();
                if (genreName == null) genreName = "";
                if (!StringsKt.isBlank(genreName)) gen.add(genreName);
                // The loop stops after two genre names have been collected; names that are blank
                // are skipped and do not count.
                if (gen.size() >= 2) break; // no máximo dois gêneros
            }
        }

        JSONObject meta = new JSONObject();
        meta.put("ok", true);
        meta.put("overview", overview);
        meta.put("rating", vote);
        // Takes the first four characters, the year part of a YYYY-MM-DD release_date. Anything
        // shorter gives "".
        String year = rdRaw.length() >= 4 ? rdRaw.substring(0, 4) : "";
        meta.put("year", year);
        meta.put("runtime", runtime);
        // Joins the names with ", " and no item limit, for example "Ação, Drama". An empty list
        // gives "".
        meta.put("genres", CollectionsKt.joinToString(gen, ", ", "", "", -1, "...", null));

        if (!StringsKt.isBlank(backdropPath)) {
            // A full image URL at width 1280, built from TMDB's relative backdrop_path.
            meta.put("backdrop", "https://image.tmdb.org/t/p/w1280" + backdropPath);
        } else {
            meta.put("backdrop", "");
        }
        return meta;
    }

    /**
     * 136 gives "2h 16min", 45 gives "45min", and 0 or a negative value gives "" so the runtime
     * field looks empty.
     */
    private String formatRuntime(int minutes) {
        if (minutes <= 0) return "";
        int hours = minutes / 60;
        int rest = minutes % 60;
        return hours > 0 ? hours + "h " + rest + "min" : rest + "min";
    }

    /**
     * Outdated ids return before touching any view. A blank overview leaves the current
     * description as it is. isCacheFirst is true for disk and memory binds and false for a fresh
     * network result.
     */
    private void bindMeta(int reqId, JSONObject json, boolean isCacheFirst) {
        if (reqId != requestCounter.get()) return;

        final String overview = json.optString("overview", "");
        final double rating = json.optDouble("rating", 0.0);
        final String backdrop = json.optString("backdrop", "");
        final String year = StringsKt.trim(json.optString("year", "")).toString();
        final int runtime = json.optInt("runtime", 0);
        final String genres = StringsKt.trim(json.optString("genres", "")).toString();

        loadingMeta.setVisibility(View.GONE);
        try { metaBox.setAlpha(1f); } catch (Exception ignored) {}
        // DESCRIÇÃO
        if (!StringsKt.isBlank(overview)) {
            txtDescription.setText(overview);
        } else if (!isCacheFirst) {
            final String existing = txtDescription.getText().toString();
            if (StringsKt.isBlank(existing)) txtDescription.setText("");
        }

        // RATING (bar 0..5)
        float starValue = RangesKt.coerceIn((float) (rating / 2.0), 0f, 5f);
        ratingBar.setRating(starValue);

        // Rating pill (0.0–10.0)
        if (rating > 0) {
            // Formatting with the pt-BR locale uses a decimal comma, so 7.8 shows as "★ 7,8".
            if (txtRating != null) txtRating.setText("★ " + String.format(new Locale("pt", "BR"), "%.1f", rating));
        } else {
            if (txtRating != null) txtRating.setText("★ 0,0");
        }

        // ANO / GÊNEROS / DURAÇÃO (some quando vazio)
        if (txtYear != null) txtYear.setText(year);

        // With no genres, the category text is shown, and "Filme" when that is blank too.
        String genresText = genres;
        if (StringsKt.isBlank(genresText)) {
            genresText = StringsKt.trim(category).toString();
            if (StringsKt.isBlank(genresText)) genresText = "Filme";
        }
        if (txtGenres != null) txtGenres.setText(genresText);

        if (txtRuntime != null) txtRuntime.setText(formatRuntime(runtime));

        // The year row appears only with a non-blank year, and the genres row needs both a year
        // and genres text.
        if (yearRow != null) yearRow.setVisibility(StringsKt.isBlank(year) ? View.GONE : View.VISIBLE);
        if (genresRow != null) genresRow.setVisibility((StringsKt.isBlank(year) || StringsKt.isBlank(genresText)) ? View.GONE : View.VISIBLE);

        // BACKDROP (com cache do URL)
        if (backdrop.length() > 0) {
            final String key = normalizeKey(backdrop);

            String cachedUrl;
            synchronized (backdropUrlCache) { cachedUrl = backdropUrlCache.get(key); }

            if (cachedUrl != null) {
                loadBackdrop(cachedUrl);
            } else {
                synchronized (backdropUrlCache) { backdropUrlCache.put(key, backdrop); }
                loadBackdrop(backdrop);
            }
        }
    }

    // Carrega o backdrop só uma vez por tela
    private void loadBackdrop(String url) {
        url = StringsKt.trim(url).toString();
        if (StringsKt.isBlank(url)) return;
        if (currentBackdrop.equals(url)) return;
        if (!StringsKt.isBlank(currentBackdrop)) return;
        currentBackdrop = url;

        try {
            int dw = getResources().getDisplayMetrics().widthPixels;

            View heroContainer = findViewById(R.id.heroContainer);
            int dh;
            ViewGroup.LayoutParams lp;
            if (heroContainer != null && (lp = heroContainer.getLayoutParams()) != null) {
                dh = lp.height;
            } else {
                dh = dp(430);
            }

            Glide.with(this)
                    .load(url)
                    .apply(backdropOptions.getValue())
                    .override(dw, dh)
                    .into(imgBackdrop);
        } catch (Exception e) {
            // ignore
        }
    }

    // ---------------- Related ----------------

    private void loadRelated() {
        new Thread(() -> {
            ArrayList<MovieItem> picked = new ArrayList<>(12);
            String query = cleanTitle(title).toLowerCase(Locale.getDefault());
            Set<String> keywords = new HashSet<>();
            for (String word : StringsKt.split(query, new String[]{" "}, false, 0)) {
                if (word.length() > 3) keywords.add(word);
            }

            String cat = StringsKt.trim(category).toString();
            if (StringsKt.isBlank(cat)) cat = "";

            // 1) mesma categoria, em ordem aleatória
            if (!StringsKt.isBlank(cat)) {
                try {
                    // Seeding with nanoTime gives a new order on every visit, so the same category
                    // shows different picks.
                    for (MovieItem item : CollectionsKt.shuffled(repo.getMoviesByCategoryDefault(cat), RandomKt.Random(System.nanoTime()))) {
                        if (picked.size() >= 12) break;
                        if (StringsKt.equals(item.getName(), title, true)) continue;
                        if (hasSameUrl(picked, item)) continue;
                        if (!isAdultContent(item.getCategory(), item.getName())) {
                            picked.add(item);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // 2) títulos parecidos, do mais parecido ao menos parecido
            if (picked.size() < 12 && !keywords.isEmpty()) {
                try {
                    String normalizedQuery = normalizeTitle(query);
                    ArrayList<Pair<Integer, MovieItem>> scored = new ArrayList<>();
                    // Scores only the first 600 search hits. Anything below 40 is dropped, so only
                    // fairly close titles get through.
                    for (MovieItem item : CollectionsKt.take(repo.searchMoviesByName(query), 600)) {
                        if (!StringsKt.equals(item.getName(), title, true)) {
                            int score = titleSimilarity(normalizedQuery, normalizeTitle(item.getName()));
                            if (score >= 40) {
                                scored.add(TuplesKt.to(score, item));
                            }
                        }
                    }
                    // Sorts by descending score. Kotlin's sortedWith is stable, so equal scores
                    // keep the repository's search order.
                    List<Pair<Integer, MovieItem>> sorted = CollectionsKt.sortedWith(scored,
                            (x, y) -> Integer.compare(y.getFirst(), x.getFirst()));
                    for (Pair<Integer, MovieItem> pair : sorted) {
                        MovieItem item = pair.getSecond();
                        if (picked.size() >= 12) break;
                        if (hasSameUrl(picked, item)) continue;
                        if (!isAdultContent(item.getCategory(), item.getName())) {
                            picked.add(item);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // 3) completa com filmes aleatórios
            if (picked.size() < 12) {
                try {
                    // Draws 160 random movies and shuffles them again, stopping as soon as 12 are
                    // picked.
                    for (MovieItem item : CollectionsKt.shuffled(repo.getRandomMovies(160), RandomKt.Random(System.nanoTime()))) {
                        if (picked.size() >= 12) break;
                        if (StringsKt.equals(item.getName(), title, true)) continue;
                        if (hasSameUrl(picked, item)) continue;
                        if (!isAdultContent(item.getCategory(), item.getName())
                                && !isAdultContent(item.getCategory(), item.getName())) {
                            picked.add(item);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // A final pass that keeps the first item for each trimmed URL, in the order picked.
            HashSet<String> seenUrls = new HashSet<>();
            ArrayList<MovieItem> unique = new ArrayList<>();
            for (MovieItem item : picked) {
                if (seenUrls.add(StringsKt.trim(item.getUrl()).toString())) {
                    unique.add(item);
                }
            }

            // Converts the picks to RelatedItem, with a missing TMDB rating becoming 0, and hands
            // them to the main thread for rendering.
            final List<RelatedItem> related = new ArrayList<>();
            for (MovieItem item : CollectionsKt.take(unique, 12)) {
                Float itemRating = item.getTmdbRating();
                related.add(new RelatedItem(item.getName(), item.getLogo(), item.getCategory(),
                        itemRating != null ? itemRating : 0.0f));
            }

            mainHandler.post(() -> renderRelatedList(related));
        }).start();
    }

    // Mesma URL (sem espaços) de um item já escolhido
    private static boolean hasSameUrl(List<MovieItem> items, MovieItem candidate) {
        for (MovieItem other : items) {
            if (StringsKt.trim(other.getUrl()).toString().equals(StringsKt.trim(candidate.getUrl()).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the old cards first, so each call replaces the row. The card width depends on the
     * screen width in dp: 340 or less gives 122, 380 or less gives 134, otherwise 146. Height is
     * 1.5 times the width, so 146dp gives 219dp.
     */
    private void renderRelatedList(List<RelatedItem> items) {
        relatedContainer.removeAllViews();
        if (items.isEmpty()) return;

        float sw = getResources().getDisplayMetrics().widthPixels;
        float dpw = sw / getResources().getDisplayMetrics().density;

        int cardWdp;
        if (dpw <= 340f) {
            cardWdp = 122;
        } else if (dpw <= 380f) {
            cardWdp = 134;
        } else {
            cardWdp = 146;
        }
        int cardW = dp(cardWdp);
        int cardH = dp((int) (cardWdp * 1.50f));
        int gap = dp(14);
        float radius = dp(17);

        for (RelatedItem it : items) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(gap);
            card.setLayoutParams(lp);

            // clicável inteiro (pra não depender do pôster)
            card.setClickable(true);

            // poster
            FrameLayout posterWrap = new FrameLayout(this);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cardH);
            posterWrap.setLayoutParams(plp);

            // Fundo do card
            posterWrap.setBackground(getDrawable(R.drawable.bg_related_card));

            // Para a imagem NÃO vazar e NÃO cobrir o texto
            posterWrap.setClipChildren(true);
            posterWrap.setClipToPadding(true);
            posterWrap.setPadding(dp(2), dp(2), dp(2), dp(2));

            // Clip nativo (pra imagem respeitar a curvatura)
            posterWrap.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(20));
                }
            });
            posterWrap.setClipToOutline(true);

            ImageView poster = new ImageView(this);
            FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            poster.setLayoutParams(ilp);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Cantos arredondados da própria imagem
            poster.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            poster.setClipToOutline(true);

            // The request is sized to the card's pixel size, so Glide decodes no larger bitmap
            // than the card needs.
            Glide.with(this)
                    .load(it.getLogo())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .override(cardW, cardH)
                    .into(poster);

            // nota no canto superior esquerdo
            if (it.getRating() > 0f) {
                LinearLayout ratingPill = new LinearLayout(this);
                ratingPill.setOrientation(LinearLayout.HORIZONTAL);
                ratingPill.setGravity(Gravity.CENTER_VERTICAL);

                ratingPill.setBackground(getDrawable(R.drawable.bg_rating_pill));
                ratingPill.setPadding(dp(8), dp(4), dp(8), dp(4));

                FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.START | Gravity.TOP
                );
                pillLp.topMargin = dp(8);
                pillLp.leftMargin = dp(8);
                ratingPill.setLayoutParams(pillLp);

                TextView star = new TextView(this);
                star.setText("★");
                star.setTextColor(Color.parseColor("#FFD700"));
                star.setTextSize(11);
                star.setPadding(0, 0, dp(4), 0);

                TextView num = new TextView(this);
                num.setText(String.format(Locale.US, "%.1f", it.getRating()));
                num.setTextColor(Color.parseColor("#FFD700"));
                num.setTextSize(11);

                ratingPill.addView(star);
                ratingPill.addView(num);

                posterWrap.addView(ratingPill);
            }

            // Overlay gradiente suave no rodapé (melhora leitura do texto)
            View shade = new View(this);
            shade.setBackground(getDrawable(R.drawable.bg_related_shade));
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(76),
                    Gravity.BOTTOM
            );
            shade.setLayoutParams(slp);
            posterWrap.addView(shade);

            // Texto sobre o pôster (nome + categoria)
            LinearLayout textBox = new LinearLayout(this);
            textBox.setOrientation(LinearLayout.VERTICAL);
            textBox.setGravity(Gravity.BOTTOM);
            textBox.setPadding(dp(10), 0, dp(10), dp(10));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
            );
            textBox.setLayoutParams(tlp);

            TextView name = new TextView(this);
            name.setText(it.getName());
            name.setTextSize(13);
            name.setTextColor(Color.WHITE);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setIncludeFontPadding(false);

            TextView subCat = new TextView(this);
            String catTxt = it.getCategory();
            // A blank category shows "Filme" so the second text line is never empty.
            if (StringsKt.isBlank(catTxt)) catTxt = "Filme";
            subCat.setText(catTxt);
            subCat.setTextSize(10.5f);
            subCat.setTextColor(Color.parseColor("#CCFFFFFF"));
            subCat.setMaxLines(1);
            subCat.setEllipsize(TextUtils.TruncateAt.END);
            subCat.setIncludeFontPadding(false);
            subCat.setPadding(0, dp(5), 0, 0);

            textBox.addView(name);
            textBox.addView(subCat);

            posterWrap.addView(textBox);

            // The wrapper, the title text and the card share one listener, so a tap anywhere on
            // the card opens the movie.
            View.OnClickListener listener = v -> openRelatedMovie(it, v);
            posterWrap.setOnClickListener(listener);
            name.setOnClickListener(listener);
            card.setOnClickListener(listener);

            card.addView(posterWrap);

            FocusDisabler.INSTANCE.disableViewFocus(card);
            relatedContainer.addView(card);
        }
    }

    // ---------------- Utils ----------------

    private void openRelatedMovie(RelatedItem it, View view) {
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("title", it.getName());
        intent.putExtra("url", "");
        intent.putExtra("logo", it.getLogo());
        intent.putExtra("category", it.getCategory());
        intent.putExtra("app_logo", this.appLogo);
        this.startActivity(intent);
    }

    /**
     * The state is keyed by this screen's url, while the heart's toggle uses the repository item's
     * url. Icon, content description and selected state each sit in their own try, so one failure
     * does not skip the rest.
     */
    private void refreshFavoriteState() {
        boolean isFav = repo.isFavorite("movie", url);
        try {
            btnFavHeart.setImageResource(isFav ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        } catch (Exception ignored) {}
        try {
            btnFavHeart.setContentDescription(isFav ? "Remover dos favoritos" : "Adicionar aos favoritos");
        } catch (Exception ignored) {}
        try {
            btnFavHeart.setSelected(isFav);
        } catch (Exception ignored) {}
    }

    /**
     * Case-insensitive substring match of six markers against the category and the name. A title
     * such as "Sexta-feira 13" contains "sex" and is treated as adult.
     */
    private boolean isAdultContent(String itemCategory, String itemName) {
        String categoryLower = itemCategory.toLowerCase(Locale.ROOT);
        String nameLower = itemName.toLowerCase(Locale.ROOT);
        for (String word : Arrays.asList("adult", "xxx", "18+", "+18", "porn", "sex")) {
            if (categoryLower.contains(word) || nameLower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    // Remove tags como [..], (..), 4k, hdr, dublado, legendado
    private String cleanTitle(String raw) {
        return StringsKt.trim(new Regex("\\[.*?\\]|\\(.*?\\)|4k|hdr|dublado|legendado", RegexOption.IGNORE_CASE)
                .replace(raw, "")).toString();
    }

    // 100 = igual, 92 = um contém o outro, senão % de palavras em comum
    private int titleSimilarity(String a, String b) {
        if (a.equals(b)) return 100;
        if (StringsKt.isBlank(a) || StringsKt.isBlank(b)) return 0;
        if (b.contains(a) || a.contains(b)) return 92;

        Set<String> ta = new HashSet<String>();
        for (String s : a.split(" ")) if (s.length() > 2) ta.add(s);

        Set<String> tb = new HashSet<String>();
        for (String s : b.split(" ")) if (s.length() > 2) tb.add(s);

        if (ta.isEmpty() || tb.isEmpty()) return 0;

        int inter = CollectionsKt.intersect(ta, tb).size();
        int union = CollectionsKt.union(ta, tb).size();
        if (union <= 0) return 0;
        return (int) (((double) inter / (double) union) * 100.0);
    }

    /**
     * Lowercases, splits accented letters with NFD, drops the combining marks, turns every other
     * non-alphanumeric character into a space and collapses runs of spaces. "Ação 2!" becomes
     * "acao 2". If a regex step throws, it returns just the trimmed, lowercased input.
     */
    private String normalizeTitle(String raw) {
        try {
            String s = StringsKt.trim(raw).toString().toLowerCase(Locale.getDefault());
            s = Normalizer.normalize(s, Normalizer.Form.NFD);
            s = new Regex("[\\p{InCombiningDiacriticalMarks}]").replace(s, "");
            s = new Regex("[^a-z0-9 ]").replace(s, " ");
            s = StringsKt.trim(new Regex("\\s+").replace(s, " ")).toString();
            return s;
        } catch (Exception e) {
            return StringsKt.trim(raw).toString().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Lowercases with the root locale so that backdrop cache keys do not depend on the device
     * language.
     */
    private String normalizeKey(String raw) {
        return StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Saves to the continue-watching list on a worker thread, using the same fallback order as
     * openPlayer: the screen field, then the repository item, then the movies.json match. A blank
     * name or url saves nothing, and a blank logo is replaced by the url.
     */
    private void saveMovieToRepo() {
        new Thread(() -> {
            String name;
            try {
                name = StringsKt.trim(title).toString();
                if (StringsKt.isBlank(name)) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            MovieItem item = null;
            try {
                try {
                    item = repo.findMovieByName(name);
                } catch (Exception ignored) {}
                if (item == null) {
                    item = findLocalItem(name);
                }
                String rawUrl = url;
                if (StringsKt.isBlank(rawUrl)) {
                    rawUrl = item != null ? item.getUrl() : "";
                }
                String movieUrl = StringsKt.trim(rawUrl).toString();

                String rawLogo = logo;
                if (StringsKt.isBlank(rawLogo)) {
                    rawLogo = item != null ? item.getLogo() : "";
                }
                String movieLogo = StringsKt.trim(rawLogo).toString();

                String rawCategory = category;
                if (StringsKt.isBlank(rawCategory)) {
                    rawCategory = item != null ? item.getCategory() : "";
                }
                String movieCategory = StringsKt.trim(rawCategory).toString();

                if (StringsKt.isBlank(movieUrl)) {
                    return;
                }
                repo.saveContinueWatching("movie", name, !StringsKt.isBlank(movieLogo) ? movieLogo : movieUrl,
                        movieUrl, movieCategory, 0L, false);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Each bottom-bar target goes through GuestAccess.startActivityGuarded rather than a direct
     * startActivity. Buttons missing from the layout are skipped.
     */
    private void setupNavButtons() {
        View home = findViewById(R.id.navHome);
        if (home != null) home.setOnClickListener(v -> GuestAccess.startActivityGuarded(this, new Intent(this, HomeActivity.class)));

        View filmes = findViewById(R.id.navMovies);
        if (filmes != null) filmes.setOnClickListener(v -> GuestAccess.startActivityGuarded(this, new Intent(this, MoviesActivity.class)));

        View series = findViewById(R.id.navSeries);
        if (series != null) series.setOnClickListener(v -> GuestAccess.startActivityGuarded(this, new Intent(this, SeriesActivity.class)));

        View tv = findViewById(R.id.navLive);
        if (tv != null) tv.setOnClickListener(v -> GuestAccess.startActivityGuarded(this, new Intent(this, LiveActivity.class)));

        View down = findViewById(R.id.navDownloads);
        if (down != null) down.setOnClickListener(v -> GuestAccess.startActivityGuarded(this, new Intent(this, DownloadsActivity.class)));
    }

    /**
     * Turns the share button into the cast entry point (white icon, TV label) and hides the media
     * route button. Throwable is caught, so no error while styling reaches onCreate.
     */
    private void setupCastButton() {
        try {
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setColorFilter(Color.WHITE);
            btnShare.setContentDescription("Transmitir na TV");
        } catch (Throwable ignored) {}

        try {
            View mr = findViewById(R.id.mediaRouteButton);
            if (mr != null) mr.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /**
     * Sets mainContent's top and bottom padding to 0 and gives the footer the navigation inset
     * plus 8dp of bottom padding and a height of 64dp plus the inset. For example, a 48px inset at
     * density 3 gives 192+48 = 240px. The insets are returned unchanged so child views still
     * receive them.
     */
    private void applyWindowInsets() {
        View top = findViewById(R.id.root);
        if (top == null) return;

        View bottomInset = findViewById(R.id.mainContent);
        View footer = findViewById(R.id.bottomBar);
        ViewCompat.setOnApplyWindowInsetsListener(top, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            if (bottomInset != null) {
                bottomInset.setPadding(bottomInset.getPaddingLeft(), 0, bottomInset.getPaddingRight(), 0);
            }

            if (footer != null) {
                footer.setPadding(
                        footer.getPaddingLeft(),
                        footer.getPaddingTop(),
                        footer.getPaddingRight(),
                        bars.bottom + dp(8)
                );
            }

            ViewGroup.LayoutParams lpFooter = footer != null ? footer.getLayoutParams() : null;
            if (lpFooter != null) {
                lpFooter.height = dp(64) + bars.bottom;
                footer.setLayoutParams(lpFooter);
            }

            return insets;
        });
    }

    /**
     * The result is truncated, not rounded. At density 2.625, 14dp gives 36.75, which becomes
     * 36px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()
        );
    }

    private void closeScreen(View v) {
        finish();
    }

    // Altura do topo: 52% da tela, entre 330dp e 520dp
    private void sizeHeroImage() {
        try {
            int sh = getResources().getDisplayMetrics().heightPixels;

            int targetH = (int) (sh * 0.52f);
            targetH = RangesKt.coerceAtLeast(targetH, dp(330));      // min 330dp
            targetH = RangesKt.coerceAtMost(targetH, dp(520));       // max 520dp

            View heroTop = findViewById(R.id.heroContainer);
            if (heroTop != null) {
                ViewGroup.LayoutParams lp = heroTop.getLayoutParams();
                if (lp != null) {
                    lp.height = targetH;
                    heroTop.setLayoutParams(lp);
                }
            }

            View heroBottom = findViewById(R.id.heroShade);
            if (heroBottom != null) {
                ViewGroup.LayoutParams lp2 = heroBottom.getLayoutParams();
                if (lp2 != null) {
                    lp2.height = targetH;
                    heroBottom.setLayoutParams(lp2);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Arredonda os cantos do painel de informações (24dp). */
    private void clipBackdropCorners() {
        try {
            View overlay = findViewById(R.id.infoPanel);
            if (overlay == null) return;

            overlay.setClipToOutline(true);
            overlay.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int w = view.getWidth();
                    int h = view.getHeight();
                    int r = dp(24);
                    outline.setRoundRect(0, 0, w, h, r);
                }
            });
        } catch (Exception ignored) {}
    }

    /** Ajusta capa, textos e botões conforme o tamanho da tela. */
    private void adjustLayoutForScreen() {
        FrameLayout cover = (FrameLayout) findViewById(R.id.posterCard);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float swDp = dm.widthPixels / dm.density;
        float shPx = dm.heightPixels;

        boolean tinyHeight = shPx < dp(640);
        boolean smallHeight = shPx < dp(720);
        boolean compactHeight = shPx < dp(800) || swDp <= 380f;

        // 1) espaçamento do bloco de texto
        LinearLayout content = (LinearLayout) findViewById(R.id.contentLayout);
        if (content != null) {
            int padH = swDp <= 340f ? dp(14) : dp(18);
            int padTop;
            if (tinyHeight) {
                padTop = dp(88);
            } else if (smallHeight) {
                padTop = dp(104);
            } else if (compactHeight) {
                padTop = dp(126);
            } else {
                padTop = dp(148);
            }
            int padBottom;
            if (smallHeight) {
                padBottom = dp(4);
            } else {
                padBottom = dp(8);
            }
            content.setPadding(padH, padTop, padH, padBottom);
        }

        // 2) tamanho da capa
        int posterW;
        if (tinyHeight) {
            posterW = 112; // dp
        } else if (smallHeight) {
            posterW = 122; // dp
        } else if (swDp <= 340f) {
            posterW = 124; // dp
        } else if (swDp <= 380f) {
            posterW = 134; // dp
        } else {
            posterW = 144; // dp
        }
        // Keeps the poster near a 2:3 ratio: 134dp wide gives (int)(134*1.49) = 199dp tall.
        int posterH = (int) (posterW * 1.49f);

        ViewGroup.LayoutParams coverLp = cover.getLayoutParams();
        coverLp.width = dp(posterW);
        coverLp.height = dp(posterH);
        cover.setLayoutParams(coverLp);

        // margem lateral menor quando a tela fica compacta
        try {
            ViewGroup.LayoutParams cParams = cover.getLayoutParams();
            if (cParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams clp = (LinearLayout.LayoutParams) cParams;
                clp.setMarginEnd(dp(compactHeight ? 14 : 20));
                cover.setLayoutParams(clp);
            }
        } catch (Exception ignored) {}

        // capa ocupa o card todo
        imgPoster.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        float r = dp(26);
        imgPoster.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        imgPoster.setClipToOutline(true);

        // 3) tipografia
        float titleSp = tinyHeight ? 18f : smallHeight ? 19f : compactHeight ? 20f : 22f;
        float descSp  = (swDp <= 340f || tinyHeight) ? 13.5f : 15f;

        try {
            txtTitle.setMaxLines(1);
            txtTitle.setSingleLine(true);
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp);
        } catch (Exception ignored) {}

        try {
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSp);
            // These limits are all at most 5, which is what makes the description toggle's first
            // tap expand the text.
            txtDescription.setMaxLines(tinyHeight ? 2 : smallHeight ? 3 : 4);
        } catch (Exception ignored) {}

        try {
            btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, tinyHeight || swDp <= 340f ? 14f : 16f);
        } catch (Exception ignored) {}

        // 4) margem acima da área de meta
        View meta = findViewById(R.id.metaArea);
        if (meta != null) {
            ViewGroup.LayoutParams mp = meta.getLayoutParams();
            if (mp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mp;
                int metaTop = tinyHeight ? 12 : smallHeight ? 16 : 20;
                lp.topMargin = dp(metaTop);
                meta.setLayoutParams(mp);
            }
        }

        // 5) altura do botão de play
        try {
            int btnH = (tinyHeight) ? 48 : (smallHeight ? 52 : 56);
            ViewGroup.LayoutParams bp = btnPlay.getLayoutParams();
            bp.height = dp(btnH);
            btnPlay.setLayoutParams(bp);
        } catch (Exception ignored) {}

        View playRow = findViewById(R.id.playRow);
        if (playRow != null) {
            ViewGroup.LayoutParams rp = playRow.getLayoutParams();
            if (rp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) rp;
                rlp.topMargin = dp(tinyHeight ? 10 : smallHeight ? 14 : 18);
                rlp.bottomMargin = dp(smallHeight ? 6 : 8);
                playRow.setLayoutParams(rp);
            }
        }

        // 5.5) painel de informações ocupa o espaço que sobrar
        View sv = findViewById(R.id.infoPanel);
        if (sv != null) {
            ViewGroup.LayoutParams sp = sv.getLayoutParams();
            if (sp instanceof LinearLayout.LayoutParams) {
                sp.height = 0;
                ((LinearLayout.LayoutParams) sp).weight = 1f;
                sv.setLayoutParams(sp);
            }
        }

        // 6) barra de ações compacta
        if (compactHeight) {
            resizeViews(R.id.shareContainer, 48, R.id.btnShare, 42);
            resizeViews(R.id.favContainer, 54, R.id.btnFavHeart, 42);
            resizeViews(R.id.downloadContainer, 48, R.id.btnDownload, 42);
        }
    }

    /**
     * Sets only the width of the container but both sides of the icon. Missing views are skipped,
     * and any failure is ignored.
     */
    private void resizeViews(int containerId, int containerWidthDp, int iconId, int iconSizeDp) {
        try {
            View container = findViewById(containerId);
            if (container != null) {
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                if (lp != null) {
                    lp.width = dp(containerWidthDp);
                }
                container.setLayoutParams(lp);
            }
            View icon = findViewById(iconId);
            if (icon != null) {
                ViewGroup.LayoutParams lp = icon.getLayoutParams();
                if (lp != null) {
                    lp.width = dp(iconSizeDp);
                    lp.height = dp(iconSizeDp);
                }
                icon.setLayoutParams(lp);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Carries the four values a related card needs. The fields are final and set once in the
     * constructor.
     */
    private static final class RelatedItem {
        private final String name;
        private final String logo;
        private final String category;
        private final float rating;

        public RelatedItem(String name, String logo, String category, float rating) {
            super();
            this.name = name;
            this.logo = logo;
            this.category = category;
            this.rating = rating;
        }

        public final String getCategory() {
            return this.category;
        }

        public final String getLogo() {
            return this.logo;
        }

        public final String getName() {
            return this.name;
        }

        public final float getRating() {
            return this.rating;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RelatedItem)) {
                return false;
            }
            if (!this.name.equals(((RelatedItem) other).name)) {
                return false;
            }
            if (!this.logo.equals(((RelatedItem) other).logo)) {
                return false;
            }
            if (!this.category.equals(((RelatedItem) other).category)) {
                return false;
            }
            // Float.compare is used, so NaN equals NaN while 0.0 and -0.0 count as different,
            // which matches hashCode's use of floatToIntBits.
            return Float.compare(this.rating, ((RelatedItem) other).rating) == 0;
        }

        @Override
        public int hashCode() {
            // Folds all four fields with the usual factor of 31, so any two objects that equals
            // accepts get the same hash.
            return ((this.name.hashCode() * 31 + this.logo.hashCode()) * 31 + this.category.hashCode()) * 31 + Float.floatToIntBits(this.rating);
        }

        @Override
        public String toString() {
            return "RelatedItem(nome=" + this.name + ", logo=" + this.logo + ", category=" + this.category + ", rating=" + this.rating + ")";
        }
    }

}

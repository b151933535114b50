package com.vellenix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastButtonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * Start screen: hero banner, continue watching, favourites, live logos, ranked movies and series,
 * today's matches and the streaming providers. A FragmentActivity, because the cast button opens
 * its device chooser as a dialog fragment.
 */
public final class HomeActivity extends FragmentActivity {

    /**
     * Three workers, so the slow remote ranking and the match fetch do not hold up the local rows.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CatalogRepository repo;
    /**
     * Written and read only on the main thread; posted results check it before touching views.
     */
    private boolean destroyed = false;
    /**
     * The catalogue rows load once, and again only when a reload is asked for. The personal rows
     * load on every resume, so progress and favourites changed elsewhere show up on return.
     */
    private boolean catalogLoaded = false;
    /**
     * Set once the ranked rows have put up their hero, so the stored one never replaces it.
     */
    private boolean heroBound = false;

    private ScrollView homeScroll;
    private MediaRouteButton castButton;
    private ImageView heroImage;
    private ImageView heroLogoImage;
    private TextView heroTitleText;
    private Button heroButton;

    /**
     * Launcher used by the handlers; every start goes through the guest guard.
     */
    static void startActivityStatic(HomeActivity activity, Intent intent) {
        GuestAccess.startActivityGuarded(activity, intent);
    }

    static CatalogRepository getRepositoryStatic(HomeActivity activity) {
        return activity.repo;
    }

    static String getDisplayTitle(HomeActivity activity, String title) {
        return PosterImageLoader.INSTANCE.cleanTitle(title);
    }

    /**
     * Looks up the channel named by the match off the main thread, then plays it as a channel tap
     * would. A match whose channel is not in the list shows a short toast.
     */
    static void openChannelStatic(HomeActivity activity, GameItem game) {
        activity.executor.execute(() -> {
            ChannelItem channel = null;
            try {
                channel = activity.repo.findChannelForEvent(game.getChannel());
            } catch (Exception ignored) {
            }
            final ChannelItem found = channel;
            activity.mainHandler.post(() -> {
                if (activity.destroyed) return;
                if (found == null) {
                    Toast.makeText(activity, "Canal do jogo não encontrado na sua lista", Toast.LENGTH_SHORT).show();
                    return;
                }
                new HomeChannelPlayHandler(activity).invoke(found);
            });
        });
    }

    /**
     * Finds the title in the catalogue off the main thread and opens its details screen with the
     * same extras as the movie and series rows. displayTitle is only shown when nothing is found.
     */
    static void openSeriesOrMovie(HomeActivity activity, String type, String title, String displayTitle) {
        activity.executor.execute(() -> {
            Intent intent = null;
            try {
                if ("series".equals(type)) {
                    SeriesItem series = activity.repo.findSeriesByName(title);
                    if (series != null) {
                        intent = new Intent(activity, SeriesDetailsActivity.class);
                        String seriesId = activity.repo.findSeriesId(series.getNome());
                        if (!StringsKt.isBlank(seriesId)) intent.putExtra("series_id", seriesId);
                        intent.putExtra("serie", series.getNome()).putExtra("poster", series.getLogo()).putExtra("category", series.getCategory());
                    }
                } else {
                    MovieItem movie = activity.repo.findMovieByName(title);
                    if (movie != null) {
                        intent = new Intent(activity, MovieDetailsActivity.class).putExtra("title", movie.getName()).putExtra("url", movie.getUrl()).putExtra("logo", movie.getLogo()).putExtra("category", movie.getCategory()).putExtra("guest_free", GuestAccess.isFreeChannel(movie));
                    }
                }
            } catch (Exception ignored) {
            }
            final Intent target = intent;
            activity.mainHandler.post(() -> {
                if (activity.destroyed) return;
                if (target == null) {
                    Toast.makeText(activity, "\"" + displayTitle + "\" não está disponível no catálogo", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivityStatic(activity, target);
            });
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanelApi.initialize(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        setContentView(R.layout.activity_home);
        AccentTheme.applyBlackBackground(this, R.id.rootHome);
        View bottomNav = findViewById(R.id.bottomNav);
        // Top padding follows the status bar; the bottom nav grows by the navigation bar and pads
        // by the same amount, so its 64dp content area keeps its size.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootHome), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, 0);
            ViewGroup.LayoutParams lp = bottomNav.getLayoutParams();
            lp.height = AccentTheme.INSTANCE.dp(this, 64) + bars.bottom;
            bottomNav.setLayoutParams(lp);
            bottomNav.setPadding(0, 0, 0, bars.bottom);
            return insets;
        });

        repo = new CatalogRepository(this);
        homeScroll = findViewById(R.id.homeScroll);
        heroImage = findViewById(R.id.heroImage);
        heroLogoImage = findViewById(R.id.heroLogoImage);
        heroTitleText = findViewById(R.id.heroTitleText);
        heroButton = findViewById(R.id.heroButton);
        ImageLoader2.instance.loadIcon(this, findViewById(R.id.logoTop), PanelApi.getImageUrl("logo.png"), 72);

        for (int rowId : new int[]{R.id.continueRow, R.id.favoritesRow, R.id.channelsRow, R.id.moviesRankRow, R.id.seriesRankRow, R.id.matchesRow, R.id.streamingRow}) {
            ((RecyclerView) findViewById(rowId)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        }
        findViewById(R.id.moviesRankHeader).setOnClickListener(v -> new HomeOpenMoviesHandler(this).invoke());
        findViewById(R.id.seriesRankHeader).setOnClickListener(v -> new HomeOpenSeriesHandler(this).invoke());
        setupStreamingRow();

        bindNavigation();
        AccentTheme.styleMenuItems(this, R.id.homeIcon);
        try { NavigationHelper.bindScreen(this); } catch (Throwable ignored) {}
        setupCastButton();
        MacPanelClient.INSTANCE.syncMacPanel(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps a reload_db sent to the running screen for the next onResume.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean reload = consumeReloadRequest();
        loadPersonalRows();
        if (reload || !catalogLoaded) {
            catalogLoaded = true;
            loadCatalogRows(reload);
        }
        try {
            RemoteMessageManager.INSTANCE.checkForMessages(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        try {
            executor.shutdownNow();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * A new catalogue (SplashActivity's reload_db, or force_reload_home after a login or a server
     * switch) asks for one full reload. The flag is cleared here, so it is acted on once.
     */
    private boolean consumeReloadRequest() {
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        boolean reload = prefs.getBoolean("force_reload_home", false) || getIntent().getBooleanExtra("reload_db", false);
        if (reload) {
            prefs.edit().putBoolean("force_reload_home", false).apply();
            getIntent().removeExtra("reload_db");
        }
        return reload;
    }

    /**
     * Continue watching and favourites. Guests have neither, so both rows stay hidden for them.
     */
    private void loadPersonalRows() {
        if (GuestAccess.isGuestMode(this)) return;
        executor.execute(() -> {
            ArrayList<MovieItem> continueItems = new ArrayList<>();
            ArrayList<MovieItem> favoriteItems = new ArrayList<>();
            try {
                continueItems.addAll(repo.getContinueWatchingMovies());
                for (SeriesItem s : repo.getContinueWatchingSeries()) continueItems.add(asCard(s));
            } catch (Exception ignored) {
            }
            try {
                favoriteItems.addAll(repo.getFavoriteMovies());
                for (SeriesItem s : repo.getFavoriteSeries()) favoriteItems.add(asCard(s));
            } catch (Exception ignored) {
            }
            mainHandler.post(() -> {
                if (destroyed) return;
                bindCardRow(R.id.continueHeader, R.id.continueRow, continueItems, true);
                bindCardRow(R.id.favoritesHeader, R.id.favoritesRow, favoriteItems, false);
            });
        });
    }

    /**
     * Series become cards with an empty url, which the card handlers read as a series.
     */
    private static MovieItem asCard(SeriesItem series) {
        return new MovieItem(series.getNome(), series.getLogo(), "", series.getCategory(), null);
    }

    /**
     * On the continue-watching row the card's action removes it: the remove handler drops the
     * entry from the same list the adapter holds, so the adapter is notified after it, and the row
     * hides once it is empty. On the favourites row the action opens the item like a tap.
     */
    private void bindCardRow(int headerId, int rowId, ArrayList<MovieItem> items, boolean removable) {
        RecyclerView row = showRow(headerId, rowId, !items.isEmpty());
        HomeRemoveItemHandler remove = new HomeRemoveItemHandler(this, items);
        HomeMovieClickHandler open = new HomeMovieClickHandler(this);
        row.setAdapter(new MediaCardAdapter(this, items, open, (Function2<Object, Object, Unit>) (item, index) -> {
            if (!removable) {
                open.invoke(item);
                return Unit.INSTANCE;
            }
            remove.invoke(item, index);
            RecyclerView.Adapter adapter = row.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            if (items.isEmpty()) showRow(headerId, rowId, false);
            return Unit.INSTANCE;
        }));
    }

    private RecyclerView showRow(int headerId, int rowId, boolean visible) {
        RecyclerView row = findViewById(rowId);
        findViewById(headerId).setVisibility(visible ? View.VISIBLE : View.GONE);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        return row;
    }

    /**
     * Live logos, the ranked rows with the hero taken from them, and the matches. A reload first
     * drops the repository's shared caches and refreshes the preloaded artwork.
     */
    private void loadCatalogRows(boolean reload) {
        if (reload) {
            CatalogRepository.Companion.clearAll();
            ImagePreloader.INSTANCE.scheduleRefresh(this, true);
        }
        executor.execute(() -> {
            // The last hero shown is put up at once, until the ranked rows pick the new one.
            Pair<String, String> lastHero = repo.getHeroCache();
            ArrayList<ChannelItem> channels = new ArrayList<>();
            try {
                // Favourite channels first; without any, the first channels of the list.
                List<ChannelItem> source = repo.getFavoriteLive();
                if (source.isEmpty()) source = CollectionsKt.take(repo.getLiveChannels(""), 40);
                for (ChannelItem c : source) {
                    if (SportsFilter.INSTANCE.containsAdultTerm(c.getName(), c.getPlan())) continue;
                    channels.add(c);
                    if (channels.size() >= 20) break;
                }
            } catch (Exception ignored) {
            }
            mainHandler.post(() -> {
                if (destroyed) return;
                if (lastHero != null && lastHero.getFirst() != null && !StringsKt.isBlank(lastHero.getFirst()) && !heroBound) {
                    Glide.with(this).load(lastHero.getFirst()).centerCrop().into(heroImage);
                }
                showRow(R.id.channelsHeader, R.id.channelsRow, !channels.isEmpty()).setAdapter(new LogoAdapter(this, channels, new HomeChannelPlayHandler(this)));
            });
        });
        executor.execute(() -> {
            List<MovieItem> movies;
            List<SeriesItem> series;
            // Newest titles of the server first; the local catalogue when the server gives none.
            try {
                movies = repo.fetchRemoteMovies(10);
                if (movies.isEmpty()) movies = repo.getRandomMovies(12);
            } catch (Exception e) {
                movies = CollectionsKt.emptyList();
            }
            try {
                series = repo.fetchRemoteSeries(10);
                if (series.isEmpty()) series = repo.getRandomSeries(12);
            } catch (Exception e) {
                series = CollectionsKt.emptyList();
            }
            String heroTitle = "";
            String heroType = "movie";
            String heroPoster = "";
            for (MovieItem m : movies) {
                if (SportsFilter.INSTANCE.isAdultGame(m)) continue;
                heroTitle = m.getName();
                heroPoster = m.getLogo();
                break;
            }
            if (StringsKt.isBlank(heroTitle)) {
                for (SeriesItem s : series) {
                    if (SportsFilter.INSTANCE.isAdultEvent(s)) continue;
                    heroTitle = s.getNome();
                    heroType = "series";
                    heroPoster = s.getLogo();
                    break;
                }
            }
            String heroBackdrop = heroPoster;
            String heroLogo = "";
            if (!StringsKt.isBlank(heroTitle)) {
                // Stored artwork for the title wins over its poster; the pick is stored for the
                // next start.
                Pair<String, String> cached = repo.findHeroCache(heroTitle);
                if (cached != null && cached.getFirst() != null && !StringsKt.isBlank(cached.getFirst())) heroBackdrop = cached.getFirst();
                if (cached != null && cached.getSecond() != null) heroLogo = cached.getSecond();
                repo.saveHeroCacheEntry(heroTitle, heroBackdrop, heroLogo);
            }
            final List<MovieItem> rankedMovies = movies;
            final List<SeriesItem> rankedSeries = series;
            final String title = heroTitle, type = heroType, backdrop = heroBackdrop, logo = heroLogo;
            mainHandler.post(() -> {
                if (destroyed) return;
                MovieAdapter movieAdapter = new MovieAdapter(this, rankedMovies, true);
                showRow(R.id.moviesRankHeader, R.id.moviesRankRow, movieAdapter.getItemCount() > 0).setAdapter(movieAdapter);
                SeriesAdapter seriesAdapter = new SeriesAdapter(this, rankedSeries, true);
                showRow(R.id.seriesRankHeader, R.id.seriesRankRow, seriesAdapter.getItemCount() > 0).setAdapter(seriesAdapter);
                if (!StringsKt.isBlank(title)) bindHero(title, type, backdrop, logo);
            });
        });
        executor.execute(() -> {
            List games;
            try {
                games = MatchRepository.getMatches(this, reload);
            } catch (Exception e) {
                games = CollectionsKt.emptyList();
            }
            final List<GameItem> matches = new ArrayList<>(games);
            mainHandler.post(() -> {
                if (destroyed) return;
                showRow(R.id.matchesHeader, R.id.matchesRow, !matches.isEmpty()).setAdapter(new MatchAdapter(this, matches, new HomeOpenChannelHandler(this)));
            });
        });
    }

    /**
     * A title logo, when one is stored, takes the place of the title text.
     */
    private void bindHero(String title, String type, String backdrop, String logo) {
        heroBound = true;
        Glide.with(this).load(backdrop).centerCrop().into(heroImage);
        boolean hasLogo = !StringsKt.isBlank(logo);
        heroLogoImage.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        heroTitleText.setVisibility(hasLogo ? View.GONE : View.VISIBLE);
        if (hasLogo) Glide.with(this).load(logo).fitCenter().into(heroLogoImage);
        heroTitleText.setText(getDisplayTitle(this, title));
        Function0 open = "series".equals(type) ? new HomeOpenTitleSeriesHandler(this, title) : new HomeOpenTitleMovieHandler(this, title);
        heroButton.setVisibility(View.VISIBLE);
        heroButton.setOnClickListener(v -> open.invoke());
        findViewById(R.id.heroBanner).setOnClickListener(v -> open.invoke());
    }

    /**
     * Each tile opens StreamingBrowseActivity with the entry's fields as its extras.
     */
    private void setupStreamingRow() {
        ArrayList<StreamingEntry> entries = new ArrayList<>();
        entries.add(streamingEntry("Netflix", false, false, "Netflix"));
        entries.add(streamingEntry("Prime Video", false, false, "Prime Video", "Amazon Prime", "Amazon"));
        entries.add(streamingEntry("Disney+", false, false, "Disney+", "Disney Plus", "Disney"));
        entries.add(streamingEntry("Max", false, false, "Max", "HBO Max", "HBO"));
        entries.add(streamingEntry("Globoplay", false, false, "Globoplay", "Globo Play"));
        entries.add(streamingEntry("Paramount+", false, false, "Paramount+", "Paramount"));
        entries.add(streamingEntry("Apple TV+", false, false, "Apple TV+", "Apple TV"));
        entries.add(streamingEntry("Doramas", true, false, "Doramas", "Dorama", "K-Drama"));
        entries.add(streamingEntry("Animes", false, true, "Animes", "Anime"));
        RecyclerView row = findViewById(R.id.streamingRow);
        row.setAdapter(new StreamingEntryAdapter(this, entries, entry -> {
            StreamingEntry e = (StreamingEntry) entry;
            Intent intent = new Intent(this, StreamingBrowseActivity.class).putExtra("provider", e.getProviderQuery()).putExtra("provider_title", e.getProvider()).putExtra("provider_logo_res", e.getIconRes()).putStringArrayListExtra("provider_aliases", e.getAliases());
            startActivityStatic(this, intent);
            return Unit.INSTANCE;
        }));
    }

    private static StreamingEntry streamingEntry(String provider, boolean doramaMode, boolean animeMode, String... aliases) {
        return new StreamingEntry(provider, R.drawable.provider_logo_default, provider, CollectionsKt.arrayListOf(aliases), doramaMode, animeMode);
    }

    private void bindNavigation() {
        View home = findViewById(R.id.navHome);
        // Already on Home: back to the top.
        if (home != null) home.setOnClickListener(v -> homeScroll.smoothScrollTo(0, 0));
        View live = findViewById(R.id.navLive);
        if (live != null) live.setOnClickListener(v -> startActivityStatic(this, new Intent(this, LiveActivity.class)));
        View movies = findViewById(R.id.navMovies);
        if (movies != null) movies.setOnClickListener(v -> new HomeOpenMoviesHandler(this).invoke());
        View series = findViewById(R.id.navSeries);
        if (series != null) series.setOnClickListener(v -> new HomeOpenSeriesHandler(this).invoke());
        View sports = findViewById(R.id.navSports);
        if (sports != null) sports.setOnClickListener(v -> {
            View matches = findViewById(R.id.matchesHeader);
            if (matches.getVisibility() == View.VISIBLE) homeScroll.smoothScrollTo(0, matches.getTop());
            else Toast.makeText(this, "Nenhum jogo disponível agora", Toast.LENGTH_SHORT).show();
        });
        View downloads = findViewById(R.id.navDownloads);
        if (downloads != null) downloads.setOnClickListener(v -> startActivityStatic(this, new Intent(this, DownloadsActivity.class)));
    }

    /**
     * Without Cast on the device the button is hidden. The tutorial shows once: the seen flag is
     * written before it shows, like CastConnectActivity's.
     */
    private void setupCastButton() {
        castButton = findViewById(R.id.castButton);
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
        } catch (Throwable e) {
            castButton.setVisibility(View.GONE);
            return;
        }
        SharedPreferences prefs = getSharedPreferences("cast_tutorial_home", MODE_PRIVATE);
        if (prefs.getBoolean("home_seen", false)) return;
        prefs.edit().putBoolean("home_seen", true).apply();
        castButton.post(this::showCastTutorial);
    }

    /**
     * Enlarges and raises the cast button over a dimmed overlay with a hint. A tap on the overlay,
     * or 4.2 s, restores the button and removes the overlay.
     */
    private void showCastTutorial() {
        if (destroyed || isFinishing()) return;
        FrameLayout root = findViewById(R.id.rootHome);
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.argb(170, 0, 0, 0));
        TextView hint = new TextView(this);
        hint.setText("Toque no ícone de transmissão para assistir na sua TV");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16.0f);
        hint.setGravity(Gravity.CENTER);
        overlay.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float scaleX = castButton.getScaleX();
        float scaleY = castButton.getScaleY();
        float elevation = castButton.getElevation();
        castButton.setElevation(elevation + AccentTheme.INSTANCE.dp(this, 12));
        castButton.animate().scaleX(scaleX * 1.3f).scaleY(scaleY * 1.3f).setDuration(160L).start();
        HomeCastButtonAnimator restore = new HomeCastButtonAnimator(castButton, scaleX, scaleY, elevation, root, overlay);
        overlay.setOnClickListener(v -> restore.invoke());
        mainHandler.postDelayed(restore::invoke, 4200L);
    }
}

/*
 * Shows the user's favorite movies and series in a grid and sends taps to the matching details
 * screen. onCreate styles the window and binds the views, the navigation and an adapter over the
 * shared items list. Each onResume then starts a background subscription check against the panel's
 * auth URL and reloads favorites on the executor. Rows are built off the main thread and handed to
 * mainHandler, which swaps the contents of items and notifies the adapter. In guest mode onCreate
 * shows the premium dialog and returns before any views or the adapter are set up.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.text.StringsKt;

public final class FavoritesActivity extends Activity {

    /**
     * Two worker threads serve loadFavorites. shutdown in onDestroy lets queued loads finish but
     * rejects new ones.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Carries results from worker threads back to the main thread, where the adapter's list is
     * changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GridView gridFavorites;
    private ImageView logoTop, btnPerfil, btnSearch;
    private CatalogRepository repo;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps reading the same list object.
     */
    private final ArrayList<MatchListItem> items = new ArrayList<>();
    private MatchListAdapter adapter;

    /**
     * Reads the stored user's mac value, normalizes it and posts it to the panel's auth URL on a
     * new thread. A reply whose status is "ok" passes its vencimento value (0 if absent) to
     * SubscriptionNotifier on the UI thread. A missing user, a blank value or any failure ends the
     * check silently.
     */
    private void startExpiryCheck() {
        String mac = "";
        try {
            Map<String, String> u = new UserDatabase(this).loadUser();
            if (u != null) mac = u.get("mac") != null ? u.get("mac") : "";
        } catch (Exception ignored) {}
        if (StringsKt.isBlank(mac)) return;
        // Keeps only hex digits and uppercases them, e.g. "aa:bb-0c" becomes "AABB0C".
        mac = mac.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
        // The lambda needs an effectively final copy because mac is reassigned above.
        final String macF = mac;
        new Thread(() -> {
            try {
                FormBody body = new FormBody.Builder().add("mac", macF).build();
                Request req = new Request.Builder().url(PanelApi.getAuthUrl()).post(body).build();
                Response resp = NetworkClient.INSTANCE.getClient().newCall(req).execute();
                ResponseBody rb = resp.body();
                // A null body is read as empty text, which then fails JSON parsing and is
                // swallowed by the catch.
                String rj = rb != null ? rb.string() : "";
                resp.close();
                JSONObject json = new JSONObject(rj);
                // Any status other than "ok", including a missing one, skips the subscription
                // check.
                if (!"ok".equals(json.optString("status", ""))) return;
                final long ven = json.optLong("vencimento", 0L);
                runOnUiThread(() -> SubscriptionNotifier.INSTANCE.checkSubscription(FavoritesActivity.this, ven));
            } catch (Exception ignored) {}
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs first, ahead of the guest check and the later PanelApi URL lookups.
        PanelApi.initialize(this);
        
        // Guests get the premium dialog, and none of the layout, views or adapter below are set
        // up.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }
        // Clears status bar translucency so the status bar color set next takes effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(com.vellenix.android.R.layout.activity_favorites);
        AccentTheme.applyBlackBackground(this, com.vellenix.android.R.id.rootFavorites);
        // Padding the root by the system bar insets keeps the content clear of the status and
        // navigation bars. Returning the insets unconsumed lets child views see them too.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(com.vellenix.android.R.id.rootFavorites),
                (view, insets) -> {
                    Insets systembars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Vertical padding from the system bars, horizontal always 0
                    view.setPadding(0, systembars.top, 0, systembars.bottom);
                    return insets;
                }
        );

        repo = new CatalogRepository(this);
        gridFavorites = findViewById(com.vellenix.android.R.id.gridFavorites);
        logoTop = findViewById(com.vellenix.android.R.id.logoTop);
        btnPerfil = findViewById(com.vellenix.android.R.id.btnPerfil);
        btnSearch = findViewById(com.vellenix.android.R.id.btnSearch);
        PosterImageLoader.INSTANCE.configureGrid(this, gridFavorites);

        ImageLoader2.instance.loadIcon(this, logoTop, PanelApi.getImageUrl("logo.png"), 72);
        btnPerfil.setOnClickListener(v -> startActivityIntent(new Intent(this, ConfigActivity.class)));
        // The search button is reused as a back button: its image is swapped for a back icon and a
        // tap calls onBackPressed.
        btnSearch.setImageResource(com.vellenix.android.R.drawable.cplus_ic_back);
        btnSearch.setOnClickListener(v -> onBackPressed());

        bindNavigation();
        // Styles the bottom menu with the favorites entry as the selected id.
        applyTint(com.vellenix.android.R.id.menuFavoritos);
        AccentTheme.styleMenuItems(this, com.vellenix.android.R.id.menuFavoritos);
        AccentTheme.styleViews(this, com.vellenix.android.R.id.btnSearch, com.vellenix.android.R.id.btnPerfil);

        // Rows typed "movie" open MovieDetailsActivity with title, logo and url. Every other type
        // opens SeriesDetailsActivity with only title and poster, since series rows carry an empty
        // url.
        adapter = new MatchListAdapter(this, items, it -> {
            MatchListItem item = (MatchListItem) it;
            if ("movie".equals(item.getType())) {
                Intent i = new Intent(this, MovieDetailsActivity.class);
                i.putExtra("title", item.getTitle());
                i.putExtra("logo", item.getLogo());
                i.putExtra("url", item.getUrl());
                startActivityIntent(i);
            } else {
                Intent i = new Intent(this, SeriesDetailsActivity.class);
                i.putExtra("serie", item.getTitle());
                i.putExtra("poster", item.getLogo());
                startActivityIntent(i);
            }
            // The adapter takes a Kotlin function, so the callback returns Unit.
            return Unit.INSTANCE;
        });
        gridFavorites.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the subscription check and the favorites list both refresh each
        // time the screen returns to the front.
        startExpiryCheck();
        loadFavorites();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Fetches favorite movies, then series, from the repository off the main thread and maps them
     * into rows, movies first. A null name, logo or url becomes an empty string, and series rows
     * get an empty url and the "series" type. Any exception drops the whole refresh and leaves the
     * current list on screen.
     */
    private void loadFavorites() {
        executor.execute(() -> {
            try {
                List<MovieItem> movies = repo.getFavoriteMovies();
                List<SeriesItem> series = repo.getFavoriteSeries();

                ArrayList<MatchListItem> rows = new ArrayList<>();
                for (MovieItem m : movies) rows.add(new MatchListItem(m.getName() != null ? m.getName() : "", m.getLogo() != null ? m.getLogo() : "", m.getUrl() != null ? m.getUrl() : "", "movie"));
                for (SeriesItem s : series) rows.add(new MatchListItem(s.getNome() != null ? s.getNome() : "", s.getLogo() != null ? s.getLogo() : "", "", "series"));

                // Clearing, refilling and notifying all happen in one main-thread task, so the
                // adapter never sees a half-built list.
                mainHandler.post(() -> {
                    items.clear();
                    items.addAll(rows);
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Each menu view is wired only if it is present in the layout. The favorites entry gets a
     * no-op listener because this screen is already showing.
     */
    private void bindNavigation() {
        View home = findViewById(com.vellenix.android.R.id.menuHome);
        if (home != null) home.setOnClickListener(v -> startActivityIntent(new Intent(this, HomeActivity.class)));
        View movies = findViewById(com.vellenix.android.R.id.menuFilmes);
        if (movies != null) movies.setOnClickListener(v -> startActivityIntent(new Intent(this, MoviesActivity.class)));
        View series = findViewById(com.vellenix.android.R.id.menuSeries);
        if (series != null) series.setOnClickListener(v -> startActivityIntent(new Intent(this, SeriesActivity.class)));
        View live = findViewById(com.vellenix.android.R.id.menuOnline);
        if (live != null) live.setOnClickListener(v -> startActivityIntent(new Intent(this, LiveActivity.class)));
        View favorites = findViewById(com.vellenix.android.R.id.menuFavoritos);
        if (favorites != null) favorites.setOnClickListener(v -> {
            // Already in favorites
        });
    }

    /**
     * All navigation from this screen goes through GuestAccess.startActivityGuarded rather than
     * calling startActivity directly.
     */
    private void startActivityIntent(Intent intent) {
        GuestAccess.startActivityGuarded(this, intent);
    }

    private void applyTint(int selectedId) {
        AccentTheme.styleMenuItems(this, selectedId);
    }
}

/*
 * Shows a searchable poster grid of the movies and series for one streaming provider, which is
 * chosen by intent extras. onCreate reads the provider key, title, logo and aliases, binds the
 * views, then calls loadContents. On a single worker thread, loadContents searches
 * CatalogRepository once per distinct alias and merges the results through addUniqueItem. It then
 * posts them to the main thread: allItems holds everything and visibleItems holds the first 240.
 * applyFilter rebuilds visibleItems from allItems on each keystroke. CatalogAdapter renders
 * visibleItems and sends taps to openItem, which opens a details screen.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;

public final class StreamingBrowseActivity extends Activity {

    /**
     * Created in onCreate after the guest check. It stays null when onCreate returns early for a
     * guest, and nothing that runs after that return reads it.
     */
    private CatalogRepository repo;

    private GridView grid;
    private CatalogAdapter adapter;
    private TextView subtitle;
    private EditText search;

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place, never
     * replaced. It holds at most 240 entries.
     */
    private final ArrayList visibleItems = new ArrayList();
    /**
     * The full merged load result in insertion order. applyFilter always searches this list, so
     * clearing the search brings back every item, up to the 240 cap.
     */
    private final ArrayList allItems = new ArrayList();

    /**
     * One worker thread, so loads run one after another; onDestroy calls shutdownNow on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String provider = "";
    private String providerTitle = "";
    private int providerLogoRes = 0;
    /**
     * Set on the main thread in onDestroy and checked by the posted result runnable, so a load
     * that finishes late does not touch the views of a dead activity.
     */
    private boolean destroyed = false;
    private ArrayList<String> providerAliases = new ArrayList<>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Guests get the premium dialog and the method returns before setContentView, so no views,
        // repository or load are set up. onDestroy still runs but only touches the executor and
        // the handler.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        setContentView(StringResIds.streamingBrowse);
        AccentTheme.applyBlackBackground(this, ViewIds.rootLayout);
        repo = new CatalogRepository(this);

        String providerExtra = getIntent().getStringExtra("provider");
        // A missing extra becomes "", and surrounding whitespace is trimmed.
        provider = kotlin.text.StringsKt.trim(providerExtra == null ? "" : providerExtra).toString();
        String titleExtra = getIntent().getStringExtra("provider_title");
        providerTitle = kotlin.text.StringsKt.trim(titleExtra == null ? "" : titleExtra).toString();
        // A blank title falls back to the provider key.
        if (kotlin.text.StringsKt.isBlank(providerTitle)) {
            providerTitle = provider;
        }
        providerLogoRes = getIntent().getIntExtra("provider_logo_res", 0);

        ArrayList<String> aliasesFromIntent = getIntent().getStringArrayListExtra("provider_aliases");
        // With no alias list in the intent, the list starts as [title, key]. arrayListOf returns a
        // mutable list, so the adds below work.
        providerAliases = aliasesFromIntent != null ? aliasesFromIntent : CollectionsKt.arrayListOf(new String[]{providerTitle, provider});

        // Make sure both the provider key and its display title are searched
        boolean aliasAlreadyExists = false;
        // Matching ignores case. With provider "netflix" and aliases ["Netflix"], nothing is added
        // here. Aliases that differ only in accents or punctuation are merged later in
        // loadContents.
        for (String alias : providerAliases) {
            if (kotlin.text.StringsKt.equals(alias, provider, true)) {
                aliasAlreadyExists = true;
                break;
            }
        }
        // An empty key is still added here; loadContents drops blank aliases before searching.
        if (!aliasAlreadyExists) {
            providerAliases.add(provider);
        }

        boolean titleAliasExists = false;
        for (String alias : providerAliases) {
            if (kotlin.text.StringsKt.equals(alias, providerTitle, true)) {
                titleAliasExists = true;
                break;
            }
        }
        if (!titleAliasExists) {
            providerAliases.add(providerTitle);
        }

        grid = findViewById(ViewIds.streamingGrid);
        subtitle = findViewById(ViewIds.streamingSubtitle);
        search = findViewById(ViewIds.streamingSearch);

        TextView title = findViewById(ViewIds.streamingTitle);
        ImageView logo = findViewById(ViewIds.streamingLogo);
        ImageView back = findViewById(ViewIds.backButton);

        // "Streamings" appears only when both title and key are blank, since the title already
        // fell back to the key.
        title.setText(kotlin.text.StringsKt.isBlank(providerTitle) ? "Streamings" : providerTitle);
        logo.setImageResource(providerLogoRes != 0 ? providerLogoRes : DrawableRes.drawable_provider_logo_default);

        back.setOnClickListener(this::finishOnClick);

        // A failure here is swallowed, so the screen still opens without that binding.
        try { NavigationHelper.bindScreen(this); } catch (Throwable ignored) {}
        bindNavigation();
        AccentTheme.styleMenuItems(this, ViewIds.navHome);

        // The callback is a Kotlin Function1, so the lambda must return Unit.
        adapter = new CatalogAdapter(this, visibleItems, item -> {
            openItem(item);
            return kotlin.Unit.INSTANCE;
        });

        grid.setAdapter(adapter);
        // Widths below AccentTheme.dp(this, 390) get 3 columns, below dp(this, 720) get 4,
        // otherwise 5. For example, if those calls return 1170 and 2160, a 1080-pixel screen gets
        // 3 columns and a 1920-pixel screen gets 4.
        grid.setNumColumns(
                getResources().getDisplayMetrics().widthPixels < AccentTheme.INSTANCE.dp(this, 390) ? 3 :
                        getResources().getDisplayMetrics().widthPixels < AccentTheme.INSTANCE.dp(this, 720) ? 4 : 5
        );

        // Both this listener and the per-cell listener set in CatalogAdapter lead to openItem.
        grid.setOnItemClickListener(this::onGridItemClick);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters synchronously on the main thread on every text change, with a null
                // sequence treated as an empty query.
                applyFilter(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Called last, because loadContents writes to subtitle and its posted result uses adapter,
        // and both must already be assigned.
        loadContents();
    }

    @Override
    protected void onDestroy() {
        // Set before the executor and handler are cleared, so a result runnable already running on
        // the main thread cannot reach the views.
        destroyed = true;
        try {
            // shutdownNow interrupts the worker if it is running and discards any queued load.
            executor.shutdownNow();
        } catch (Exception ignored) {
        }
        // A null token removes every pending post, including a load result that is not yet
        // delivered.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Example: "Ação & Drama!" lowercases to "ação & drama!". NFD splits off the accents, and
     * removing \p{Mn} leaves "acao & drama!". Each run of non-[a-z0-9] characters becomes one
     * space, giving "acao drama ", which trims to "acao drama". Letters outside a-z, such as
     * non-Latin scripts, turn into spaces entirely.
     */
    private String normalizeText(String value) {
        String normalized = value.toLowerCase(Locale.US);
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{Mn}+", "");
        normalized = normalized.replaceAll("[^a-z0-9]+", " ");
        return kotlin.text.StringsKt.trim(normalized).toString();
    }

    /**
     * The query and each title go through normalizeText, so the substring test ignores case,
     * accents and punctuation. A blank query shows allItems unchanged.
     */
    private void applyFilter(String value) {
        String query = normalizeText(value);
        visibleItems.clear();

        ArrayList filtered;
        if (kotlin.text.StringsKt.isBlank(query)) {
            filtered = allItems;
        } else {
            filtered = new ArrayList();
            for (Object raw : allItems) {
                // Items that are neither MovieItem nor SeriesItem get an empty title, so they
                // match only a blank query.
                String titleValue = raw instanceof MovieItem ? ((MovieItem) raw).getName() : raw instanceof SeriesItem ? ((SeriesItem) raw).getNome() : "";
                if (kotlin.text.StringsKt.contains(normalizeText(titleValue), query, false)) {
                    filtered.add(raw);
                }
            }
        }

        // The view is capped at 240 items even when more match; allItems keeps the rest for later
        // searches.
        visibleItems.addAll(CollectionsKt.take(filtered, 240));
        adapter.notifyDataSetChanged();
        subtitle.setText(visibleItems.isEmpty() ? "Nenhum conteúdo encontrado" : visibleItems.size() + " conteúdos encontrados");
    }

    /**
     * Each navigation view is optional; a missing id simply leaves that entry unbound. Each
     * handler calls finish after the start request, so this screen does not stay underneath.
     */
    private void bindNavigation() {
        View home = findViewById(ViewIds.navHome);
        if (home != null) home.setOnClickListener(v -> {
            GuestAccess.startActivityGuarded(this, new Intent(this, HomeActivity.class));
            finish();
        });

        View movies = findViewById(ViewIds.navMovies);
        if (movies != null) movies.setOnClickListener(v -> {
            GuestAccess.startActivityGuarded(this, new Intent(this, MoviesActivity.class));
            finish();
        });

        View series = findViewById(ViewIds.navSeries);
        if (series != null) series.setOnClickListener(v -> {
            GuestAccess.startActivityGuarded(this, new Intent(this, SeriesActivity.class));
            finish();
        });

        View live = findViewById(ViewIds.navLive);
        if (live != null) live.setOnClickListener(v -> {
            GuestAccess.startActivityGuarded(this, new Intent(this, LiveActivity.class));
            finish();
        });

        View downloads = findViewById(ViewIds.navDownloads);
        if (downloads != null) downloads.setOnClickListener(v -> {
            GuestAccess.startActivityGuarded(this, new Intent(this, DownloadsActivity.class));
            finish();
        });
    }

    private void loadContents() {
        // Shown until the posted result replaces it.
        subtitle.setText("Carregando conteúdos de " + (kotlin.text.StringsKt.isBlank(providerTitle) ? provider : providerTitle) + "...");

        // Search every distinct alias on a worker thread and merge the results without duplicates
        executor.execute(() -> {
            // Holds the addUniqueItem keys shared across every alias and search, so an item found
            // by several searches is kept once, in the order it was first found.
            final HashSet seen = new HashSet();
            final ArrayList result = new ArrayList();
            // Only visibleItems is capped. result itself is unbounded, because searchAll is not
            // limited and each by-name search is limited to 80.
            final int maxItems = 240;

            try {
                // Blank aliases, including an empty provider key, are dropped here.
                ArrayList<String> cleanAliases = new ArrayList<>();
                for (String alias : providerAliases) {
                    if (!kotlin.text.StringsKt.isBlank(alias)) {
                        cleanAliases.add(alias);
                    }
                }

                // Aliases are deduplicated by their normalized form, but the original text is what
                // gets searched. "Disney+" and "disney" both normalize to "disney", so only the
                // first of them is searched.
                HashSet normalizedAliases = new HashSet();
                ArrayList<String> uniqueAliases = new ArrayList<>();
                for (String alias : cleanAliases) {
                    String normalizedAlias = normalizeText(alias);
                    if (normalizedAliases.add(normalizedAlias)) {
                        uniqueAliases.add(alias);
                    }
                }

                // Each of the three searches has its own try, so one failing query does not skip
                // the others. searchAll runs first, so its items are kept when a by-name search
                // returns the same item again.
                for (String alias : uniqueAliases) {
                    try {
                        for (Object item : repo.searchAll(alias)) {
                            addUniqueItem(result, seen, item);
                        }
                    } catch (Exception ignored) {
                    }

                    try {
                        for (MovieItem movie : CollectionsKt.take(repo.searchMoviesByName(alias), 80)) {
                            addUniqueItem(result, seen, movie);
                        }
                    } catch (Exception ignored) {
                    }

                    try {
                        for (SeriesItem series : CollectionsKt.take(repo.searchSeriesByName(alias), 80)) {
                            addUniqueItem(result, seen, series);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            // The views may only be touched on the main thread, so the merge result is applied
            // through mainHandler.
            mainHandler.post(() -> {
                if (destroyed) return;
                allItems.clear();
                allItems.addAll(result);
                visibleItems.clear();
                // Same 240 cap that applyFilter uses; a search typed before this post runs is not
                // reapplied, because visibleItems is reset to the unfiltered result.
                visibleItems.addAll(CollectionsKt.take(result, maxItems));
                adapter.notifyDataSetChanged();
                subtitle.setText(visibleItems.isEmpty() ? "Nenhum conteúdo encontrado neste streaming" : visibleItems.size() + " conteúdos encontrados");
            });
        });
    }

    /**
     * Movies are keyed by url and series by series id, with the title as fallback when these are
     * blank. Example: a movie with a blank url named "Matrix" gives "m:matrix", and a series with
     * id "S12" gives "s:s12". The prefixes keep a movie and a series with the same text apart.
     * Lowercasing merges keys that differ only in case. Any other item type is dropped.
     */
    private void addUniqueItem(ArrayList output, HashSet seen, Object item) {
        String key = "";

        // Items are keyed by url / series id, falling back to the title
        if (item instanceof MovieItem) {
            MovieItem movie = (MovieItem) item;
            key = "m:" + (kotlin.text.StringsKt.isBlank(movie.getUrl()) ? movie.getName() : movie.getUrl());
        } else if (item instanceof SeriesItem) {
            SeriesItem series = (SeriesItem) item;
            key = "s:" + (kotlin.text.StringsKt.isBlank(series.getSeriesId()) ? series.getNome() : series.getSeriesId());
        } else {
            return;
        }

        key = key.toLowerCase(Locale.US);
        // HashSet.add returns false for a key already present, so only the first occurrence
        // reaches output.
        if (seen.add(key)) {
            output.add(item);
        }
    }

    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getOrNull gives null for an out-of-range position, and openItem does nothing with null.
        openItem(CollectionsKt.getOrNull(visibleItems, position));
    }

    /**
     * A movie with a blank url is opened as a series with an empty id. A series without an id or
     * poster is looked up by name on the main thread, and a failed lookup becomes "". Any
     * Throwable, including a failed activity start, ends in a toast.
     */
    private void openItem(Object item) {
        try {
            if (item instanceof MovieItem) {
                if (kotlin.text.StringsKt.isBlank(((MovieItem) item).getUrl())) {
                    openSeries(
                            ((MovieItem) item).getName(),
                            ((MovieItem) item).getLogo(),
                            ((MovieItem) item).getCategory(),
                            ""
                    );
                } else {
                    Intent intent = new Intent(this, MovieDetailsActivity.class);
                    intent.putExtra("title", ((MovieItem) item).getName());
                    intent.putExtra("url", ((MovieItem) item).getUrl());
                    intent.putExtra("logo", ((MovieItem) item).getLogo());
                    intent.putExtra("category", ((MovieItem) item).getCategory());
                    intent.putExtra("from_streaming", true);
                    GuestAccess.startActivityGuarded(this, intent);
                }
            } else if (item instanceof SeriesItem) {
                String seriesId = ((SeriesItem) item).getSeriesId();
                if (kotlin.text.StringsKt.isBlank(seriesId)) {
                    try {
                        seriesId = repo.findSeriesId(((SeriesItem) item).getNome());
                    } catch (Exception ignored) {
                        seriesId = "";
                    }
                }

                String seriesPoster = ((SeriesItem) item).getLogo();
                if (kotlin.text.StringsKt.isBlank(seriesPoster)) {
                    try {
                        seriesPoster = repo.findSeriesPoster(((SeriesItem) item).getNome());
                    } catch (Exception ignored) {
                        seriesPoster = "";
                    }
                }

                openSeries(((SeriesItem) item).getNome(), seriesPoster, ((SeriesItem) item).getCategory(), seriesId);
            }
        } catch (Throwable ignored) {
            Toast.makeText(this, "Não foi possível abrir este conteúdo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Name and poster are each written under two extra keys, so a reader of either key gets the
     * value. from_streaming marks this screen as the source.
     */
    private void openSeries(String name, String poster, String category, String seriesId) {
        Intent intent = new Intent(this, SeriesDetailsActivity.class);
        intent.putExtra("serie", name);
        intent.putExtra("name", name);
        intent.putExtra("poster", poster);
        intent.putExtra("logo", poster);
        intent.putExtra("category", category);
        intent.putExtra("series_id", seriesId);
        intent.putExtra("from_streaming", true);
        GuestAccess.startActivityGuarded(this, intent);
    }

    private void finishOnClick(View view) {
        finish();
    }

    /**
     * Holds the activity's visibleItems instance itself, so notifyDataSetChanged after the
     * in-place edits is enough to refresh it.
     */
    private static final class CatalogAdapter extends BaseAdapter {
        private final Activity activity;
        private final List items;
        private final kotlin.jvm.functions.Function1 onItemClick;

        public CatalogAdapter(Activity activity, List items, kotlin.jvm.functions.Function1 onItemClick) {
            this.activity = activity;
            this.items = items;
            this.onItemClick = onItemClick;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable when the list is refiltered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given and inflates only when convertView is null.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(StringResIds.streamingItem, parent, false);
            }

            // Applied on every bind, so recycled cells are covered as well as new ones.
            FocusDisabler.INSTANCE.disableViewFocus(view);

            ImageView poster = view.findViewById(ViewIds.itemPoster);
            TextView title = view.findViewById(ViewIds.itemTitle);
            TextView type = view.findViewById(ViewIds.itemType);
            Object item = CollectionsKt.getOrNull(items, position);

            if (item instanceof MovieItem) {
                PosterImageLoader.INSTANCE.bindTitle(title, ((MovieItem) item).getName());
                type.setText("Filme");
                // The cache key combines type, url, name and category, so two movies with the same
                // name but different urls are cached separately.
                PosterImageLoader.INSTANCE.loadInto(
                        activity,
                        poster,
                        ((MovieItem) item).getLogo(),
                        PosterImageLoader.INSTANCE.buildKey(
                                "movie",
                                ((MovieItem) item).getUrl(),
                                ((MovieItem) item).getName(),
                                ((MovieItem) item).getCategory()
                        ),
                        R.drawable.ic_poster_placeholder,
                        null,
                        null
                );
            } else if (item instanceof SeriesItem) {
                PosterImageLoader.INSTANCE.bindTitle(title, ((SeriesItem) item).getNome());
                type.setText("Série");
                String logo = ((SeriesItem) item).getLogo();
                // A blank series logo is resolved by name through a fresh CatalogRepository on
                // every bind, on the main thread, and a failure leaves it blank.
                if (kotlin.text.StringsKt.isBlank(logo)) {
                    try {
                        logo = new CatalogRepository(activity).findSeriesPoster(((SeriesItem) item).getNome());
                    } catch (Exception ignored) {
                        logo = "";
                    }
                }
                PosterImageLoader.INSTANCE.loadInto(
                        activity,
                        poster,
                        logo,
                        PosterImageLoader.INSTANCE.buildKey(
                                "series",
                                ((SeriesItem) item).getSeriesId(),
                                ((SeriesItem) item).getNome(),
                                ((SeriesItem) item).getCategory()
                        ),
                        R.drawable.ic_poster_placeholder,
                        null,
                        null
                );
            } else {
                // Clears a recycled cell so it shows no leftover title, type or poster.
                title.setText("");
                type.setText("");
                poster.setImageDrawable(null);
            }

            // The listener is replaced on every bind, so a recycled cell never opens the item it
            // showed before.
            if (item != null) {
                view.setOnClickListener(v -> onItemClick.invoke(item));
            } else {
                view.setOnClickListener(null);
            }

            return view;
        }
    }
}

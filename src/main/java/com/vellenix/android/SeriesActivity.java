/*
 * Shows a paged grid of series for one chosen category or search term, fetched through
 * CatalogRepository on two single-thread executors and applied to the grid on the main thread.
 * loadSeries builds the category list, first from cache and then after a remote refresh, and
 * setCategories picks a default; selectCategory and searchFor then reset the grid, start a new
 * request generation and call loadPage. requestCounter is that generation number: each posted
 * result compares the id it captured against it, so results for an older category, an older search
 * or a destroyed activity are dropped. The loading flag allows one page fetch at a time, while
 * offset and hasMore track paging; the scroll listener and maybeLoadNextPage ask for the next page
 * near the end of the grid. Glide requests pause during flings and in onPause, and each onResume
 * checks the device registration against the panel's auth endpoint.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * SeriesActivity - Lista de séries em um grid (GridView)
 *
 * Durante a rolagem rápida (fling) o Glide é pausado e retomado
 * quando a rolagem para.
 */
public final class SeriesActivity extends Activity {

    /**
     * Each executor runs its tasks one at a time in submission order, so category loads and page
     * fetches never wait on each other.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService pageExecutor = Executors.newSingleThreadExecutor();

    /**
     * Background tasks post every view and field update through this handler; onDestroy drops its
     * queued callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Spinner categorySpinner;
    private GridView seriesGrid;
    private ImageView homeLogo;
    private ImageView btnSearch;
    private TextView txtEmptyState;
    private ImageView imgPageLoader;
    /**
     * True while a page fetch is in flight; loadPage sets it with compareAndSet and the
     * main-thread result handler clears it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Generation number, incremented by loadSeries, selectCategory, searchFor and onDestroy;
     * scroll-triggered loads reuse the current value so they stay in the same generation.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    private List<CatalogCategory> categories = CollectionsKt.emptyList();
    private CatalogCategory selectedCategory;
    private String searchQuery = "";
    /**
     * Index of the next item to request; it advances by pageSize per applied page, whatever number
     * of items survive filtering.
     */
    private int offset;
    /**
     * Replaced in onCreate by a device-dependent value; used both as the request limit and to
     * detect the last page.
     */
    private int pageSize = 48;
    /**
     * Cleared once a page returns fewer raw items than pageSize; loadPage does nothing while it is
     * false.
     */
    private boolean hasMore = true;
    private boolean destroyed;
    private SeriesGridAdapter adapter;
    /**
     * Count of empty-first-page retries made while the catalog cache is not ready, capped at 3 and
     * reset by resetGrid.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanelApi.initialize(this);
        // Guest mode only shows the premium dialog and returns before setContentView, so the view
        // fields stay null and no loading starts.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_series);
        AccentTheme.applyBlackBackground(this, R.id.root);

        View menuLeft = findViewById(R.id.menuLeft);
        final SeriesActivity self = this;
        // Pads the root below the status bar and makes the bottom menu 64dp plus the
        // navigation-bar inset, padded by that inset; at density 2.0 with a 48px inset the menu
        // becomes 128 + 48 = 176px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);

            ViewGroup.LayoutParams lp = menuLeft.getLayoutParams();
            lp.height = self.dpToPx(64) + systemBars.bottom;
            menuLeft.setLayoutParams(lp);
            menuLeft.setPadding(0, 0, 0, systemBars.bottom);

            return insets;
        });

        categorySpinner = (Spinner) findViewById(R.id.spinnerCategorias);
        seriesGrid = (GridView) findViewById(R.id.gridSeries);
        homeLogo = (ImageView) findViewById(R.id.homeLogo);
        // Falls back to the imgLogo id when the layout has no homeLogo view.
        if (homeLogo == null) {
            homeLogo = (ImageView) findViewById(R.id.imgLogo);
        }
        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        txtEmptyState = (TextView) findViewById(R.id.txtEmptyState);
        imgPageLoader = (ImageView) findViewById(R.id.imgPageLoader);
        try {
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.page_loader)
                    .into(imgPageLoader);
        } catch (Exception e) {
            // If Glide cannot set up the animated GIF, the same drawable is shown as a static
            // image.
            imgPageLoader.setImageResource(R.drawable.page_loader);
        }
        pageSize = DeviceUtils.INSTANCE.getPageSize(this);

        PosterImageLoader.INSTANCE.configureGrid(this, seriesGrid);
        seriesGrid.setSmoothScrollbarEnabled(false);
        seriesGrid.setScrollingCacheEnabled(true);
        // Friction is 88% of the system default, so a fling travels farther.
        seriesGrid.setFriction(ViewConfiguration.getScrollFriction() * 0.88f);
        seriesGrid.setOnScrollListener(new GridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // After the list settles, the position is checked again, because onScroll returns
                // early while a page is still loading and may have skipped the prefetch.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    try {
                        Glide.with(SeriesActivity.this).resumeRequests();
                    } catch (Throwable e) {}
                    mainHandler.post(() -> maybeLoadNextPage());
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    try {
                        Glide.with(SeriesActivity.this).pauseRequests();
                    } catch (Throwable e) {}
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetch rule: load when the last visible position is within max(12, twice the
                // visible count) of the end; first 30, 10 visible, 48 total gives 40 >= 48 - 20,
                // so a page loads.
                if (destroyed || loading.get() || !hasMore || totalItemCount <= 0) return;
                int lastVisible = firstVisibleItem + visibleItemCount;
                int prefetchWindow = Math.max(12, visibleItemCount * 2);
                if (lastVisible >= totalItemCount - prefetchWindow) {
                    loadPage(requestCounter.get());
                }
            }
        });

        // The grid starts empty; resetGrid clears this adapter and each loaded page appends to it.
        adapter = new SeriesGridAdapter(this, CollectionsKt.emptyList());
        seriesGrid.setAdapter(adapter);

        ImageLoader2.instance.loadIcon(this, homeLogo, PanelApi.getImageUrl("logo.png"), 72);
        btnSearch.setOnClickListener(v -> showSearchDialog());
        setupNavigation();
        configureFocus(R.id.menuSeries);
        AccentTheme.styleMenuItems(this, R.id.menuSeries);
        AccentTheme.styleViews(this, R.id.btnSearch);

        // The spinner only serves as a label: it takes no focus, its touch listener consumes every
        // event so its own dropdown never opens, and a finger lift opens the custom picker.
        categorySpinner.setFocusable(false);
        categorySpinner.setFocusableInTouchMode(false);
        categorySpinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showCategoryPicker();
            }
            return true;
        });

        loadSeries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Glide.with(this).resumeRequests();
        } catch (Throwable e) {}
        // The registration check runs on every resume, not only on the first start.
        checkDeviceRegistration();
    }

    @Override
    protected void onPause() {
        try {
            Glide.with(this).pauseRequests();
        } catch (Throwable e) {}
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Setting destroyed and bumping the generation makes every pending result and delayed
        // retry discard itself; removeCallbacksAndMessages drops the ones still queued.
        destroyed = true;
        requestCounter.incrementAndGet();
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (seriesGrid != null) seriesGrid.setAdapter(null);
        } catch (Exception e) {}
        try {
            Glide.with(this).clear(homeLogo);
        } catch (Exception e) {}
        try {
            // shutdownNow interrupts running tasks; whatever they post afterwards is still
            // rejected by the destroyed check.
            loadExecutor.shutdownNow();
        } catch (Exception e) {}
        try {
            pageExecutor.shutdownNow();
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Loads categories in two phases on loadExecutor: the cached list is posted first, then the
     * remote list is fetched, stored through the repository and the cache re-read; if both are
     * empty it retries after 1800 ms.
     */
    private void loadSeries() {
        final int requestId = requestCounter.incrementAndGet();
        showStatus("Carregando séries...", true);

        loadExecutor.execute(() -> {
            CatalogRepository repository = new CatalogRepository(this);
            List<CatalogCategory> cachedCategories;
            try {
                cachedCategories = filterSeries(repository.getSeriesCategoriesCached());
            } catch (Exception e) {
                cachedCategories = CollectionsKt.emptyList();
            }
            List<CatalogCategory> finalCached = cachedCategories;

            mainHandler.post(() -> {
                // Cached categories are applied only if no newer request started meanwhile; an
                // empty cache leaves the screen in its loading state.
                if (destroyed || requestId != requestCounter.get()) return;
                if (!finalCached.isEmpty()) {
                    setCategories(finalCached, true);
                }
            });

            List<String> remoteCategories;
            try {
                remoteCategories = repository.fetchSeriesCategoriesRemote();
            } catch (Exception e) {
                remoteCategories = CollectionsKt.emptyList();
            }

            // The remote call yields only names; the categories shown always come from re-reading
            // the cache after the save, filtered the same way.
            if (!remoteCategories.isEmpty()) {
                try {
                    repository.saveSeriesCategoryOrder(remoteCategories);
                } catch (Exception e) {}

                List<CatalogCategory> freshCategories;
                try {
                    freshCategories = filterSeries(repository.getSeriesCategoriesCached());
                } catch (Exception e) {
                    freshCategories = CollectionsKt.emptyList();
                }
                final List<CatalogCategory> finalFresh = freshCategories;
                mainHandler.post(() -> {
                    // Cached categories have already selected one, which started a new request;
                    // the fresh list then only replaces the picker's list.
                    if (destroyed || (finalCached.isEmpty() && requestId != requestCounter.get())) return;
                    if (!finalFresh.isEmpty()) {
                        // firstLoad is true only when nothing came from cache; otherwise
                        // setCategories just swaps the list because a category is already
                        // selected.
                        setCategories(finalFresh, finalCached.isEmpty());
                    }
                });
            } else if (finalCached.isEmpty()) {
                // Nada em cache nem remoto: tenta de novo mais tarde
                mainHandler.post(() -> {
                    if (destroyed || requestId != requestCounter.get()) return;
                    showStatus("Carregando catálogo de séries...", true);
                    // The retry calls loadSeries, which takes a new id; the check here confirms no
                    // other request started during the 1800 ms wait.
                    mainHandler.postDelayed(() -> {
                        if (!destroyed && requestId == requestCounter.get()) {
                            loadSeries();
                        }
                    }, 1800L);
                });
            }
        });
    }

    /**
     * Stores the list and, on a first load or when nothing is selected, picks a default and starts
     * loading it; later lists only refresh what the picker shows.
     */
    private void setCategories(List<CatalogCategory> newCategories, boolean firstLoad) {
        categories = newCategories;
        if (!firstLoad && selectedCategory != null) return;
        if (categories.isEmpty()) return;

        List<String> categoryNames = new ArrayList<>();
        for (CatalogCategory category : categories) {
            // Names are lowercased with Locale.ROOT so the case-sensitive contains checks below
            // match any capitalisation.
            categoryNames.add(category.getName().toLowerCase(Locale.ROOT));
        }

        // Prefere "em alta", depois "lançamentos", senão a primeira categoria
        int index = -1;
        for (int i = 0; i < categoryNames.size(); i++) {
            if (StringsKt.contains(categoryNames.get(i), "em alta", false)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            for (int i = 0; i < categoryNames.size(); i++) {
                String name = categoryNames.get(i);
                // Both spellings are checked so names with or without the cedilla match; for
                // "Ação", "Lançamentos", "Drama" no name has "em alta", so index 1 is chosen.
                if (StringsKt.contains(name, "lanç", false) || StringsKt.contains(name, "lanc", false)) {
                    index = i;
                    break;
                }
            }
        }
        if (index == -1) index = 0;

        selectedCategory = categories.get(index);
        searchQuery = "";
        applyCategoryAdapter(selectedCategory == null ? "Categorias" : selectedCategory.getName());
        selectCategory(selectedCategory);
    }

    /**
     * The spinner holds a single entry, the current title, such as a category name or "Busca: "
     * plus the search term.
     */
    private void applyCategoryAdapter(String title) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                CollectionsKt.listOf(title)
        );
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);
    }

    private void showCategoryPicker() {
        if (destroyed || categories.isEmpty()) return;

        // A disabled view does not call its touch listener, so no second picker opens until the
        // dismiss listener enables the spinner again.
        categorySpinner.setEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_categories, null);

        View categoryCard = dialogView.findViewById(R.id.categoriesCard);
        ListView list = dialogView.findViewById(R.id.listCategories);

        List<String> names = new ArrayList<>();
        for (CatalogCategory cat : categories) names.add(cat.getName());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_category, names);
        list.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        dialog.setOnDismissListener(d -> {
            if (!destroyed) {
                categorySpinner.setEnabled(true);
            }
        });

        dialog.show();

        // Toque fora do cartão fecha; toque no cartão é consumido
        dialogView.setOnClickListener(v -> dialog.dismiss());
        if (categoryCard != null) categoryCard.setOnClickListener(v -> {});
        list.setOnTouchListener((v, event) -> false);

        Window window = dialog.getWindow();
        if (window != null) {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            // The dialog takes 85% of the screen width and 75% of its height; 1080x1920 gives
            // 918x1440.
            int width = (int) (dm.widthPixels * 0.85);
            int height = (int) (dm.heightPixels * 0.75);
            window.setLayout(width, height);
        }

        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the current categories field, which a fresh remote list may have
            // replaced after the dialog opened; getOrNull returns null past its end.
            CatalogCategory selected = (CatalogCategory) CollectionsKt.getOrNull(categories, position);
            if (selected == null) return;
            dialog.dismiss();

            boolean sameCategory = Intrinsics.areEqual(selected, selectedCategory);
            // Picking the current category does nothing unless a search is active, in which case
            // the category is reloaded and the search dropped.
            if (sameCategory && StringsKt.isBlank(searchQuery)) return;

            selectedCategory = selected;
            searchQuery = "";
            applyCategoryAdapter(selected.getName());
            selectCategory(selectedCategory);
        });
    }

    /**
     * Opens a search dialog prefilled with the current query, cursor at the end; Clear shows only
     * while a search is active.
     */
    private void showSearchDialog() {
        if (destroyed || isFinishing() || isDestroyed()) return;

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_search, null);

        final EditText input = dialogView.findViewById(R.id.inputSearch);
        TextView title = dialogView.findViewById(R.id.txtSearchTitle);
        TextView subtitle = dialogView.findViewById(R.id.txtSearchSubtitle);
        Button btnCancel = dialogView.findViewById(R.id.btnSearchCancel);
        Button btnClear = dialogView.findViewById(R.id.btnSearchClear);
        Button btnOk = dialogView.findViewById(R.id.btnSearchOk);
        View dialogCard = dialogView.findViewById(R.id.searchCard);

        title.setText("Pesquisar série");
        subtitle.setText("Encontre rapidamente pelo nome da série");
        input.setText(searchQuery);
        input.setSelection(input.getText() == null ? 0 : input.getText().length());
        btnClear.setVisibility(StringsKt.isBlank(searchQuery) ? View.GONE : View.VISIBLE);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        btnCancel.setOnClickListener(v -> dismissSafely(dialog));
        // Clear drops the search, restores the category title and reloads the selected category
        // from the first page.
        btnClear.setOnClickListener(v -> {
            input.setText("");
            dismissSafely(dialog);
            searchQuery = "";
            applyCategoryAdapter(selectedCategory == null ? "Categorias" : selectedCategory.getName());
            if (selectedCategory != null) {
                selectCategory(selectedCategory);
            }
        });
        // OK and the keyboard action share one rule: trim, close, and search only for a non-blank
        // term, so blank input keeps the current results.
        btnOk.setOnClickListener(v -> {
            Editable value = input.getText();
            String term = value == null ? null : StringsKt.trim(value.toString()).toString();
            if (term == null) term = "";
            dismissSafely(dialog);
            if (!StringsKt.isBlank(term)) {
                searchFor(term);
            }
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            Editable value = input.getText();
            String term = value == null ? null : StringsKt.trim(value.toString()).toString();
            if (term == null) term = "";
            dismissSafely(dialog);
            if (!StringsKt.isBlank(term)) {
                searchFor(term);
            }
            return true;
        });

        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            // Width is 92% of the screen, height wraps the content; 1080px wide gives 993px.
            dialogWindow.setLayout((int) (dm.widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialogView.setOnClickListener(v -> dismissSafely(dialog));
        if (dialogCard != null) dialogCard.setOnClickListener(v -> {});

        input.requestFocus();
        if (dialogWindow != null) {
            // Keeps the soft keyboard open so typing can start at once.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Swallows any exception thrown by dismiss.
     */
    private static void dismissSafely(AlertDialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Ignores a null category or a blank name; otherwise resets the grid before starting a new
     * generation so results of the previous one are dropped.
     */
    private void selectCategory(CatalogCategory category) {
        if (category == null || StringsKt.isBlank(category.getName())) return;

        selectedCategory = category;
        searchQuery = "";
        resetGrid();

        int requestId = requestCounter.incrementAndGet();
        // resetGrid cleared the loading flag, so this fetch can start even while an older one is
        // still running; pageExecutor runs it after that one.
        loadPage(requestId);
    }

    /**
     * A blank term falls back to reloading the selected category.
     */
    private void searchFor(String term) {
        String clean = StringsKt.trim(term).toString();
        if (StringsKt.isBlank(clean)) {
            selectCategory(selectedCategory);
            return;
        }

        searchQuery = clean;
        applyCategoryAdapter("Busca: " + clean);
        resetGrid();
        int requestId = requestCounter.incrementAndGet();
        loadPage(requestId);
    }

    /**
     * Returns paging to the first page and empties the grid; the loading flag is cleared so the
     * next loadPage call is not blocked by an older fetch.
     */
    private void resetGrid() {
        hasMore = true;
        offset = 0;
        retryCount = 0;
        loading.set(false);
        showStatus("Carregando séries...", true);
        if (adapter == null) {
            adapter = new SeriesGridAdapter(this, CollectionsKt.emptyList());
        }
        adapter.clearItems();
        // Re-attaches the adapter when the grid no longer holds it.
        if (seriesGrid.getAdapter() != adapter) {
            seriesGrid.setAdapter(adapter);
        }
        try {
            seriesGrid.setSelection(0);
        } catch (Exception e) {}
    }

    /**
     * Same prefetch rule as onScroll, but it takes the grid's child count, at least 1, as the
     * visible count; an empty grid is left to selectCategory and searchFor.
     */
    private void maybeLoadNextPage() {
        if (destroyed || loading.get() || !hasMore) return;
        int currentCount = adapter == null ? 0 : adapter.getCount();
        if (currentCount <= 0) return;

        int visibleGuess = RangesKt.coerceAtLeast(seriesGrid.getChildCount(), 1);
        int firstVisible = seriesGrid.getFirstVisiblePosition();
        int lastVisible = firstVisible + visibleGuess;
        int prefetchWindow = Math.max(12, visibleGuess * 2);
        if (lastVisible >= currentCount - prefetchWindow) {
            loadPage(requestCounter.get());
        }
    }

    private void loadPage(int requestId) {
        // compareAndSet lets only one fetch start; offset, category and query are captured here on
        // the main thread so the background task works from one snapshot.
        if (!hasMore || destroyed || !loading.compareAndSet(false, true)) return;

        int currentOffset = offset;
        final CatalogCategory selected = selectedCategory;
        final String categoryId = selected == null ? "" : selected.getId();
        final String categoryName = selected == null ? "" : selected.getName();
        final String query = searchQuery;

        pageExecutor.execute(() -> {
            CatalogRepository repository = new CatalogRepository(this);
            List<SeriesItem> loaded;
            boolean failed = false;
            try {
                // A non-blank query searches by name; otherwise the page comes from the selected
                // category, or from blank id and name when nothing is selected.
                loaded = !StringsKt.isBlank(query)
                        ? repository.searchSeries(query, currentOffset, pageSize)
                        : repository.getSeriesByCategory(categoryId, categoryName, currentOffset, pageSize);
            } catch (Exception e) {
                loaded = CollectionsKt.emptyList();
                failed = true;
            }

            List<SeriesItem> visible;
            try {
                // SportsFilter may remove items; if filtering throws, the unfiltered page is
                // shown.
                visible = SportsFilter.INSTANCE.filterEvents(loaded);
            } catch (Exception e) {
                visible = loaded;
            }

            final List<SeriesItem> finalLoaded = loaded;
            final List<SeriesItem> finalVisible = visible;
            final boolean finalFailed = failed;

            mainHandler.post(() -> {
                // A result for an older generation only frees the loading flag.
                if (destroyed || requestId != requestCounter.get()) {
                    loading.set(false);
                    return;
                }

                // A failed fetch keeps the offset and hasMore so a later scroll can try again.
                if (finalFailed) {
                    loading.set(false);
                    // The error text is shown only when the grid is empty; otherwise existing
                    // items stay and the message is hidden.
                    showStatus("Erro ao carregar séries", adapter == null || adapter.getCount() == 0);
                    return;
                }

                // Primeira página vazia enquanto o cache ainda está sendo montado: tenta de novo
                if (currentOffset == 0 && finalLoaded.isEmpty() && isCacheNotReady() && retryCount < 3) {
                    // Retries reuse the same id and offset 0, 1400 ms apart; after 3 the empty
                    // page is accepted as the result.
                    retryCount++;
                    loading.set(false);
                    showStatus("Carregando catálogo de séries...", true);
                    mainHandler.postDelayed(() -> {
                        if (!destroyed && requestId == requestCounter.get()) {
                            loadPage(requestId);
                        }
                    }, 1400L);
                    return;
                }

                int before = adapter == null ? 0 : adapter.getCount();
                // hasMore is judged on raw items, not filtered ones; with pageSize 48, offset 0
                // becomes 48, and a page of 30 raw items ends paging.
                offset = currentOffset + pageSize;
                if (finalLoaded.size() < pageSize) {
                    hasMore = false;
                }
                if (adapter != null) {
                    adapter.addItems(finalVisible);
                }
                int after = adapter == null ? 0 : adapter.getCount();
                // The empty message shows only when the grid is empty and no pages remain;
                // otherwise showStatus hides both text and loader.
                showStatus(!StringsKt.isBlank(query)
                        ? "Nenhuma série encontrada para esta busca"
                        : "Nenhum conteúdo encontrado nesta categoria", after == 0 && !hasMore);
                loading.set(false);

                // Página inteira filtrada: busca a próxima logo em seguida
                if (hasMore && !finalLoaded.isEmpty() && after == before) {
                    loadPage(requestId);
                } else if (hasMore && currentOffset == 0 && after > 0) {
                    mainHandler.postDelayed(() -> {
                        if (!destroyed && requestId == requestCounter.get()) {
                            loadPage(requestId);
                        }
                    }, 180L);
                }
            });
        });
    }

    /**
     * Each menu item opens its screen through startActivityIfAlive; the series item has an empty
     * listener since this screen is already open.
     */
    private void setupNavigation() {
        View menuHome = findViewById(R.id.menuHome);
        if (menuHome != null) menuHome.setOnClickListener(v -> startActivityIfAlive(new Intent(this, HomeActivity.class)));

        View menuMovies = findViewById(R.id.menuMovies);
        if (menuMovies != null) menuMovies.setOnClickListener(v -> startActivityIfAlive(new Intent(this, MoviesActivity.class)));

        View menuSeries = findViewById(R.id.menuSeries);
        if (menuSeries != null) menuSeries.setOnClickListener(v -> {});

        View menuLive = findViewById(R.id.menuLive);
        if (menuLive != null) menuLive.setOnClickListener(v -> startActivityIfAlive(new Intent(this, LiveActivity.class)));

        View menuDownloads = findViewById(R.id.menuDownloads);
        if (menuDownloads != null) menuDownloads.setOnClickListener(v -> startActivityIfAlive(new Intent(this, DownloadsActivity.class)));
    }

    /**
     * Only applies menu styling for the given item.
     */
    private void configureFocus(int navId) {
        AccentTheme.styleMenuItems(this, navId);
    }

    /**
     * Text containing "carregando" counts as a loading state: the animated loader shows and the
     * text hides; "Erro ao carregar séries" lacks that word, so it is shown as text.
     */
    private void showStatus(String text, boolean show) {
        String safeText = text == null ? "" : text;
        boolean loadingState = show && StringsKt.contains(safeText.toLowerCase(Locale.ROOT), "carregando", false);
        if (imgPageLoader != null) {
            imgPageLoader.setVisibility(loadingState ? View.VISIBLE : View.GONE);
        }
        if (txtEmptyState == null) return;
        txtEmptyState.setText(loadingState ? "" : safeText);
        txtEmptyState.setVisibility(show && !loadingState ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing once the activity is finishing or destroyed; otherwise the start goes through
     * GuestAccess.
     */
    private void startActivityIfAlive(Intent intent) {
        if (destroyed || isFinishing() || isDestroyed()) return;
        GuestAccess.startActivityGuarded(this, intent);
    }

    /**
     * Cleans the category list: copies each category with trimmed id and name, drops blank names
     * and totals of zero or less, drops names SportsFilter flags as adult, drops demo names,
     * removes duplicates and moves novela categories to the end.
     */
    private List<CatalogCategory> filterSeries(List<CatalogCategory> categories) {
        List<CatalogCategory> normalizedCategories = new ArrayList<>();
        for (CatalogCategory category : categories) {
            String name = StringsKt.trim(category.getName()).toString();
            String id = StringsKt.trim(category.getId()).toString();
            normalizedCategories.add(CatalogCategory.copy$default(category, id, name, 0, 0, 12, null));
        }
        List<CatalogCategory> filtered = new ArrayList<>();
        for (CatalogCategory category : normalizedCategories) {
            if (!StringsKt.isBlank(category.getName()) && category.getTotal() > 0) {
                filtered.add(category);
            }
        }
        List<CatalogCategory> safeCategories = new ArrayList<>();
        for (CatalogCategory category : filtered) {
            if (!SportsFilter.INSTANCE.isAdult(category.getName())) {
                safeCategories.add(category);
            }
        }
        List<CatalogCategory> demoFreeCategories = new ArrayList<>();
        for (CatalogCategory category : safeCategories) {
            String lowerName = category.getName().toLowerCase(Locale.ROOT);
            // Three prefixes are checked, so names such as "Demo" and "Demonstração" are dropped.
            if (!StringsKt.contains(lowerName, "demo", false)
                    && !StringsKt.contains(lowerName, "demonstra", false)
                    && !StringsKt.contains(lowerName, "demost", false)) {
                demoFreeCategories.add(category);
            }
        }

        Set<String> seen = new HashSet<>();
        List<CatalogCategory> deduplicatedCategories = new ArrayList<>();
        for (CatalogCategory category : demoFreeCategories) {
            // Duplicates are matched on id plus lowercased name, such as "12|ação"; the first
            // occurrence keeps its place.
            String key = category.getId() + "|" + category.getName().toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                deduplicatedCategories.add(category);
            }
        }
        // Novelas vão para o fim da lista
        List<CatalogCategory> novelasCategories = new ArrayList<>();
        List<CatalogCategory> finalCategories = new ArrayList<>();
        for (CatalogCategory category : deduplicatedCategories) {
            if (StringsKt.contains(category.getName().toLowerCase(Locale.ROOT), "novela", false)) {
                novelasCategories.add(category);
            } else {
                finalCategories.add(category);
            }
        }
        // Novela categories keep their relative order after all the others.
        List<CatalogCategory> result = new ArrayList<>(finalCategories);
        result.addAll(novelasCategories);
        return result;
    }

    /**
     * The cache counts as not ready while "download_running" is true or "cache_pronto" is not set
     * to true in the "iptv" preferences.
     */
    private boolean isCacheNotReady() {
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        return prefs.getBoolean("download_running", false)
                || !prefs.getBoolean("cache_pronto", false);
    }

    private int dpToPx(int dp) {
        // The result is truncated, not rounded; 64dp at density 2.75 gives 176px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the stored MAC from UserDatabase and returns when it is blank; otherwise posts it to
     * the auth endpoint on a new thread and, when status is "ok", passes "vencimento" (0 if
     * absent) to SubscriptionNotifier on the UI thread.
     */
    private void checkDeviceRegistration() {
        String mac = "";
        try {
            UserDatabase udb = new UserDatabase(this);
            Map<String, String> userData = udb.loadUser();
            if (userData != null) {
                mac = userData.get("mac");
                if (mac == null) mac = "";
            }
        } catch (Exception e) {}
        if (StringsKt.isBlank(mac)) return;
        // Strips every non-hex character and uppercases the rest; "aa:bb-cc" becomes "AABBCC".
        String authMac = new Regex("[^A-Fa-f0-9]").replace(mac, "").toUpperCase(Locale.ROOT);
        new Thread(() -> {
            try {
                FormBody body = new FormBody.Builder().add("mac", authMac).build();
                Request request = new Request.Builder()
                        .url(PanelApi.getAuthUrl())
                        .post(body)
                        .build();
                Response response = NetworkClient.INSTANCE.getClient()
                        .newCall(request)
                        .execute();
                ResponseBody responseBody = response.body();
                // The body is read into a string before the response is closed; a missing body
                // becomes "", which JSONObject then rejects.
                String responseBodyText = responseBody == null ? "" : responseBody.string();
                response.close();
                JSONObject json = new JSONObject(responseBodyText);
                if (Intrinsics.areEqual(json.optString("status"), "ok")) {
                    long vencimento = json.optLong("vencimento", 0);
                    runOnUiThread(() -> {
                        if (!destroyed) SubscriptionNotifier.INSTANCE.checkSubscription(this, vencimento);
                    });
                }
            } catch (Exception e) {}
        }).start();
    }

}

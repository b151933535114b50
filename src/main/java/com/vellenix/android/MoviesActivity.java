/*
 * Shows a paged, scrollable grid of movies for one catalog category at a time, with a category
 * picker, a title search dialog and a bottom navigation bar. At startup, loadMovies reads the
 * movie categories on a background executor, first from the cache and then from the remote source,
 * and posts them to the main thread. There setCategories picks a default category, and
 * selectCategory resets the grid and starts loadPage. loadPage fetches one page on a second
 * executor and appends the results on the main thread; scroll listeners request further pages near
 * the end of the grid. The requestCounter value acts as a generation id, so results from an older
 * selection, search or load are dropped. The loading and destroyed flags stop overlapping page
 * fetches and any work after onDestroy.
 */
package com.vellenix.android;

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
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class MoviesActivity extends Activity {
    /**
     * Category loading and page loading use separate single-thread executors, so a slow category
     * refresh never queues behind a page fetch, and each executor runs its own tasks one at a time
     * in order.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService pageExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy and read by every posted callback and background result, so late work stops
     * touching views once the screen is gone.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * True while one page request is in flight; loadPage's compareAndSet lets only one start.
     * Every outcome of the posted result resets it on the main thread.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Generation id: each new category load, category selection and search increments it, and
     * results carrying an older id are ignored. onDestroy also increments it so that pending work
     * sees a mismatch.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    private Spinner categorySpinner;
    private GridView movieGrid;
    private ImageView logoTop;
    private ImageView btnSearch;
    private TextView txtEmptyState;
    private ImageView imgPageLoader;
    private MoviesGridAdapter movieAdapter;
    /**
     * Holds the most recent category list that the picker dialog shows, replaced on each
     * setCategories call even when nothing is reselected.
     */
    private List categories = CollectionsKt.emptyList();

    private CatalogCategory selectedCategory;
    /**
     * A non-blank value puts loadPage into search mode instead of category mode.
     */
    private String searchQuery = "";
    /**
     * Offset of the next page to request; it advances by a whole pageSize per successful page.
     */
    private int offset = 0;
    /**
     * Cleared when a page comes back shorter than pageSize; every reset sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Default only; onCreate replaces it with the device-dependent size from DeviceUtils.
     */
    private int pageSize = 48;
    /**
     * Counts first-page retries while the local cache is not ready; capped at 3 and reset by
     * resetGrid.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.vellenix.android.PanelApi.initialize(this);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(StringResIds.activity_movies);
        AccentTheme.applyBlackBackground(this, ViewIds.movies_root);
        View topNav = findViewById(ViewIds.bottom_nav);
        // The root is padded by the status bar height, and the bottom nav grows by the navigation
        // bar height. At density 2 with a 48 px bar, the nav becomes 128 + 48 = 176 px tall with
        // 48 px bottom padding, which keeps its items above the system bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.movies_root), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, 0);
            android.view.ViewGroup.LayoutParams lp = topNav.getLayoutParams();
            lp.height = dpToPx(64) + bars.bottom;
            topNav.setLayoutParams(lp);
            topNav.setPadding(0, 0, 0, bars.bottom);
            return insets; });
        categorySpinner = (Spinner) findViewById(ViewIds.spinner_categorias);
        movieGrid = (GridView) findViewById(ViewIds.grid_filmes);
        logoTop = (ImageView) findViewById(ViewIds.logo_top);
        btnSearch = (ImageView) findViewById(ViewIds.btn_search);
        txtEmptyState = (TextView) findViewById(ViewIds.txt_empty_state);
        imgPageLoader = (ImageView) findViewById(ViewIds.img_page_loader);
        // Tries to play the loader as an animated GIF; if Glide throws, the same drawable is shown
        // as a static image.
        try {
            com.bumptech.glide.Glide.with(this).asGif().load(DrawableIds.page_loader).into(imgPageLoader);
        } catch (Exception ignored) {
            imgPageLoader.setImageResource(DrawableIds.page_loader);
        }
        pageSize = DeviceUtils.INSTANCE.pageSizeFor(this);
        PosterImageLoader.INSTANCE.configureGrid(this, movieGrid);
        movieGrid.setSmoothScrollbarEnabled(false);
        movieGrid.setScrollingCacheEnabled(true);
        // Friction is 88% of the platform default, so a fling carries the grid further.
        movieGrid.setFriction(ViewConfiguration.getScrollFriction() * 0.88f);
        movieGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image requests pause during a fling and resume when scrolling stops. Going idle
                // also schedules a near-end check, posted so it runs after this callback returns.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    try {
                        com.bumptech.glide.Glide.with(MoviesActivity.this).pauseRequests();
                    } catch (Throwable ignored) {
                    }
                else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    try {
                        com.bumptech.glide.Glide.with(MoviesActivity.this).resumeRequests();
                    } catch (Throwable ignored) {
                    }
                    mainHandler.post(() -> checkLoadMoreOnScroll(MoviesActivity.this));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (destroyed.get() || loading.get() || !hasMore || totalItemCount <= 0)
                    return;
                // Loads the next page once the visible window comes within the trigger of the end.
                // Example: 48 items, 10 visible starting at position 20 gives trigger max(12, 20)
                // = 20; 20 + 10 = 30 ≥ 28, so a page is requested.
                int trigger = Math.max(12, visibleItemCount * 2);
                if (firstVisibleItem + visibleItemCount >= totalItemCount - trigger)
                    requestNextPage(MoviesActivity.this, requestCounter.get());
            }
        });
        // The adapter starts empty; pages are appended through addMovies.
        movieAdapter = new MoviesGridAdapter(this, CollectionsKt.emptyList());
        movieGrid.setAdapter(movieAdapter);
        ImageLoader2.instance.loadIcon(this, logoTop, com.vellenix.android.PanelApi.getImageUrl("logo.png"), 72);
        btnSearch.setOnClickListener(v -> showSearchDialog());
        setupNavigation();
        configureFocus(ViewIds.nav_movies);
        AccentTheme.styleMenuItems(this, ViewIds.nav_movies);
        AccentTheme.styleViews(this, ViewIds.btn_search);
        // The spinner only displays a label. Its touch listener consumes every event, so its own
        // dropdown never opens, and ACTION_UP opens the custom picker instead.
        categorySpinner.setFocusable(false);
        categorySpinner.setFocusableInTouchMode(false);
        categorySpinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP)
                showCategoryPicker();
            return true;
        });
        // Starts category loading, which in turn selects a category and loads its first page.
        loadMovies();
    }

    /**
     * Static forwarders let the anonymous scroll listener reach the private page-loading methods.
     */
    public static void requestNextPage(MoviesActivity activity, int id) {
        activity.loadPage(id);
    }

    public static void checkLoadMoreOnScroll(MoviesActivity activity) {
        activity.maybeLoadNextPage();
    }

    @Override
    protected void onDestroy() {
        // The flag and counter change before queued callbacks are removed and the executors are
        // stopped. Any result posted in between is therefore already stale and is ignored.
        destroyed.set(true);
        requestCounter.incrementAndGet();
        // Passing null removes every pending runnable on this handler, including the delayed
        // retries and prefetches.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            movieGrid.setAdapter(null);
        } catch (Exception ignored) {
        }
        try {
            com.bumptech.glide.Glide.with(this).clear(logoTop);
        } catch (Exception ignored) {
        }
        try {
            // shutdownNow interrupts running tasks and discards queued ones; their later posts are
            // filtered by the destroyed flag.
            loadExecutor.shutdownNow();
        } catch (Exception ignored) {
        }
        try {
            pageExecutor.shutdownNow();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Image loading stops while the screen is in the background and resumes in onResume.
            com.bumptech.glide.Glide.with(this).pauseRequests();
        } catch (Throwable ignored) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            com.bumptech.glide.Glide.with(this).resumeRequests();
        } catch (Throwable ignored) {
        }
        // The registration check runs on every resume, but not in guest mode.
        if (!GuestAccess.isGuestMode(this))
            checkDeviceRegistration();
    }

    /**
     * Passing apply = true always picks a default category. With false, a default is picked only
     * if none is selected yet. An empty list replaces the stored list but keeps the current
     * selection.
     */
    private void setCategories(List list, boolean apply) {
        categories = list;
        if (!apply && selectedCategory != null)
            return;
        if (list.isEmpty())
            return;
        selectDefaultCategory(list);
    }

    /**
     * Only categories with a non-blank name are considered, and the chosen index refers to that
     * filtered list, so blank entries never shift it.
     */
    private void selectDefaultCategory(List categories) {
        List valid = new ArrayList();
        for (Object o : categories)
            if (!kotlin.text.StringsKt.isBlank(((CatalogCategory) o).getName()))
                valid.add((CatalogCategory) o);
        if (valid.isEmpty())
            return;
        List lower = new ArrayList();
        for (CatalogCategory o : (List<CatalogCategory>) valid)
            lower.add(o.getName().toLowerCase(Locale.ROOT));
        // Prefer the trending category, then the new releases, else the first one
        int index = -1;
        // Example: for names Ação, Lançamentos, Em Alta, the first pass finds "em alta" at index 2
        // and picks it, even though the release category comes earlier.
        for (int i = 0; i < lower.size(); i++) {
            if (kotlin.text.StringsKt.contains((String) lower.get(i), "em alta", false)) {
                index = i;
                break;
            }
        }
        if (index == -1)
            for (int i = 0; i < lower.size(); i++) {
                String o = (String) lower.get(i);
                // Matching both "lanç" and "lanc" catches names written with or without the
                // cedilla.
                if (kotlin.text.StringsKt.contains(o, "lan\u00e7", false) || kotlin.text.StringsKt.contains(o, "lanc", false)) {
                    index = i;
                    break;
                }
            }
        if (index == -1)
            index = 0;
        CatalogCategory category = (CatalogCategory) CollectionsKt.getOrNull((List) valid, index);
        if (category == null)
            return;
        // The search is cleared before selecting, so the first page is loaded in category mode.
        selectedCategory = category;
        searchQuery = "";
        String name = selectedCategory.getName();
        if (name == null)
            name = "Categorias";
        setSpinnerLabel(name);
        // selectCategory bumps the request counter, so any request from the earlier load becomes
        // stale.
        selectCategory(selectedCategory);
    }

    private void setSpinnerLabel(String label) {
        // A single-item adapter makes the spinner show exactly this label; each call replaces the
        // adapter.
        ArrayAdapter adapter = new ArrayAdapter(this, StringResIds.spinner_item_category, CollectionsKt.listOf(label));
        adapter.setDropDownViewResource(StringResIds.spinner_dropdown_category);
        categorySpinner.setAdapter(adapter);
    }

    private void loadMovies() {
        // Each call, including the delayed retry below, starts a new generation, and posts from
        // the previous call then stop matching.
        int id = requestCounter.incrementAndGet();
        showStatus("Carregando filmes...", true);
        loadExecutor.execute(() -> {
            CatalogRepository repository = new CatalogRepository(MoviesActivity.this);
            List cached;
            try {
                // Failures in the cache read are treated as an empty list, so the remote fetch
                // still runs.
                cached = filterMovies(repository.getMovieCategoriesCached());
            } catch (Exception ignored) {
                cached = CollectionsKt.emptyList();
            }
            final List finalCached = cached;
            mainHandler.post(() -> {
                // Cached categories are applied at once, so the grid can start loading before the
                // remote fetch finishes.
                if (!destroyed.get() && id == requestCounter.get() && !finalCached.isEmpty())
                    setCategories(finalCached, true);
            });
            List remote;
            try {
                remote = repository.fetchMovieCategoriesRemote();
            } catch (Exception ignored) {
                remote = CollectionsKt.emptyList();
            }
            if (!remote.isEmpty()) {
                try {
                    // The remote list is saved and the cache is read again, so the refreshed list
                    // goes through the same filter as the cached one.
                    repository.saveMovieCategoryOrder(remote);
                } catch (Exception ignored) {
                }
                List refreshed;
                try {
                    refreshed = filterMovies(repository.getMovieCategoriesCached());
                } catch (Exception ignored) {
                    refreshed = CollectionsKt.emptyList();
                }
                final List finalRefreshed = refreshed;
                mainHandler.post(() -> {
                    // Cached categories have already selected one, which started a new request;
                    // the refreshed list then only replaces the picker's list.
                    if (!destroyed.get() && (!finalCached.isEmpty() || id == requestCounter.get()) && !finalRefreshed.isEmpty())
                        setCategories(finalRefreshed, finalCached.isEmpty());
                });
            } else if (cached.isEmpty()) {
                // With neither a cache nor a remote result, the whole load is retried every 1.8 s
                // while this generation is still current.
                mainHandler.post(() -> {
                    if (destroyed.get() || id != requestCounter.get())
                        return;
                    showStatus("Carregando catálogo de filmes...", true);
                    mainHandler.postDelayed(() -> {
                        if (destroyed.get() || id != requestCounter.get())
                            return;
                        loadMovies();
                    }, 1800L);
                });
            }
        });
    }

    private void selectCategory(CatalogCategory category) {
        // A null or blank-named category is ignored and leaves the grid as it is.
        if (category == null || kotlin.text.StringsKt.isBlank(category.getName()))
            return;
        selectedCategory = category;
        searchQuery = "";
        // resetGrid clears the flag and paging state; the counter bump then makes any page still
        // in flight for the old category stale.
        resetGrid();
        loadPage(requestCounter.incrementAndGet());
    }

    private void loadPage(int id) {
        // A fetch is skipped when paging has ended, when the screen is destroyed, or, through the
        // compareAndSet, when another page is already loading.
        if (!hasMore || destroyed.get())
            return;
        if (!loading.compareAndSet(false, true))
            return;
        // Offset, category and query are captured on the main thread, so later changes to the
        // fields do not affect this request.
        int requestOffset = offset;
        CatalogCategory category = selectedCategory;
        String categoryId = category != null ? category.getId() : null;
        if (categoryId == null)
            categoryId = "";
        String categoryName = category != null ? category.getName() : null;
        if (categoryName == null)
            categoryName = "";
        String query = searchQuery;
        final String finalCategoryId = categoryId;
        final String finalCategoryName = categoryName;
        pageExecutor.execute(() -> {
            CatalogRepository repository = new CatalogRepository(MoviesActivity.this);
            List movies;
            boolean failed = false;
            try {
                // A non-blank query searches by title; otherwise the category is looked up by both
                // id and name.
                movies = !kotlin.text.StringsKt.isBlank(query) ? repository.searchMovies(query, requestOffset, pageSize) : repository.getMoviesByCategoryExact(finalCategoryId, finalCategoryName, requestOffset, pageSize);
            } catch (Exception ignored) {
                movies = CollectionsKt.emptyList();
                failed = true;
            }
            List filtered;
            try {
                // If filtering throws, the unfiltered page is used.
                filtered = SportsFilter.INSTANCE.filterGames(movies);
            } catch (Exception ignored) {
                filtered = movies;
            }
            final List finalMovies = movies;
            final List finalFiltered = filtered;
            final boolean finalFailed = failed;
            mainHandler.post(() -> {
                // A stale result releases the loading flag and is discarded without touching the
                // grid.
                if (destroyed.get() || id != requestCounter.get()) {
                    loading.set(false);
                    return;
                }
                // A failed fetch keeps the offset and hasMore so a later scroll can try again.
                if (finalFailed) {
                    loading.set(false);
                    showStatus("Erro ao carregar filmes", movieAdapter == null || movieAdapter.getCount() == 0);
                    return;
                }
                // The local cache may still be filling up: retry the first page a few times
                if (requestOffset == 0 && finalMovies.isEmpty() && isCacheNotReady() && retryCount < 3) {
                    retryCount += 1;
                    loading.set(false);
                    showStatus("Carregando catálogo de filmes...", true);
                    mainHandler.postDelayed(() -> {
                        if (destroyed.get() || id != requestCounter.get())
                            return;
                        loadPage(id);
                    }, 1400L);
                    return;
                }
                int before = movieAdapter != null ? movieAdapter.getCount() : 0;
                // The offset advances by a full pageSize even when filtering removed items. A
                // request at offset 48 with pageSize 48 sets the next offset to 96. A raw page
                // shorter than pageSize, say 30, ends paging.
                offset = pageSize + requestOffset;
                if (finalMovies.size() < pageSize)
                    hasMore = false;
                if (movieAdapter != null)
                    movieAdapter.addMovies(finalFiltered);
                int after = movieAdapter != null ? movieAdapter.getCount() : 0;
                // The empty message appears only when nothing is shown and no pages remain; in
                // every other case status text and loader are hidden. The wording depends on
                // whether a search is active.
                showStatus(!kotlin.text.StringsKt.isBlank(query) ? "Nenhum filme encontrado para esta busca" : "Nenhum conteúdo encontrado nesta categoria", after == 0 && !hasMore);
                loading.set(false);
                // A page whose items were all filtered out adds nothing: fetch the next one
                if (hasMore && !finalMovies.isEmpty() && after == before)
                    loadPage(id);
                else if (hasMore && requestOffset == 0 && after > 0)
                    mainHandler.postDelayed(() -> {
                        if (destroyed.get() || id != requestCounter.get())
                            return;
                        loadPage(id);
                    }, 180L);
            });
        });
    }

    private void maybeLoadNextPage() {
        // Uses the same trigger rule as onScroll, but is driven by the grid's current state for
        // the idle-scroll check.
        if (destroyed.get() || loading.get() || !hasMore)
            return;
        int adapterCount = movieAdapter != null ? movieAdapter.getCount() : 0;
        if (adapterCount <= 0)
            return;
        // The child count has a floor of 1, so the trigger stays at least 12 items even before any
        // rows are laid out.
        int visibleCount = Math.max(movieGrid.getChildCount(), 1);
        int trigger = Math.max(12, visibleCount * 2);
        if (movieGrid.getFirstVisiblePosition() + visibleCount >= adapterCount - trigger)
            loadPage(requestCounter.get());
    }

    private void resetGrid() {
        // Paging state returns to the first page. Clearing loading lets the next loadPage start at
        // once, even if an older fetch is still running, whose result the counter check later
        // drops.
        hasMore = true;
        offset = 0;
        retryCount = 0;
        loading.set(false);
        showStatus("Carregando filmes...", true);
        MoviesGridAdapter movieAdapter = this.movieAdapter;
        if (movieAdapter == null) {
            movieAdapter = new MoviesGridAdapter(this, CollectionsKt.emptyList());
            this.movieAdapter = movieAdapter;
        }
        movieAdapter.clear();
        // The adapter is reattached if it was replaced or detached, then the grid scrolls back to
        // the top.
        if (movieGrid.getAdapter() != movieAdapter)
            movieGrid.setAdapter(movieAdapter);
        try {
            movieGrid.setSelection(0);
        } catch (Exception ignored) {
        }
    }

    private void showCategoryPicker() {
        if (destroyed.get() || categories.isEmpty())
            return;
        // The spinner stays disabled while the dialog is open and is enabled again on dismiss,
        // unless the screen was destroyed.
        categorySpinner.setEnabled(false);
        View dialogView = getLayoutInflater().inflate(StringResIds.dialog_category_picker, null);
        final View btnClose = dialogView.findViewById(ViewIds.category_dialog_card);
        final ListView optionsList = (ListView) dialogView.findViewById(ViewIds.list_categories);
        List items = categories;
        // Names are built from the same non-blank list, so a clicked position maps directly to its
        // category.
        List nonBlank = new ArrayList();
        for (Object o : items)
            if (!kotlin.text.StringsKt.isBlank(((CatalogCategory) o).getName()))
                nonBlank.add((CatalogCategory) o);
        List names = new ArrayList();
        for (CatalogCategory category : (List<CatalogCategory>) nonBlank)
            names.add(category.getName());
        android.widget.ArrayAdapter listAdapter = new android.widget.ArrayAdapter(this, StringResIds.item_category_option, names);
        optionsList.setAdapter(listAdapter);
        final AlertDialog dialog = new AlertDialog.Builder(this, ResourceIdsE.dialog_theme).setView(dialogView).setCancelable(true).create();
        dialog.setOnDismissListener(d -> {
            if (!destroyed.get())
                categorySpinner.setEnabled(true);
        });
        dialog.show();
        // A tap outside the card lands on the root view and dismisses the dialog. The card's no-op
        // listener makes it clickable, so taps on the card are consumed there.
        dialogView.setOnClickListener(v -> dialog.dismiss());
        if (btnClose != null)
            btnClose.setOnClickListener(v -> { });
        optionsList.setOnTouchListener((v, event) -> false);
        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog covers 85% of the screen width and 75% of its height.
            int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
            window.setLayout(dialogWidth, dialogHeight);
        }
        optionsList.setOnItemClickListener((parent, view, position, id) -> {
            CatalogCategory category = (CatalogCategory) CollectionsKt.getOrNull(nonBlank, position);
            if (category == null)
                return;
            dialog.dismiss();
            // Choosing the selected category again does nothing, unless a search is active; in
            // that case it returns to the category listing.
            if (!Intrinsics.areEqual(category, selectedCategory) || !kotlin.text.StringsKt.isBlank(searchQuery)) {
                selectedCategory = category;
                searchQuery = "";
                setSpinnerLabel(category.getName());
                selectCategory(selectedCategory);
            }
        });
    }

    private void showSearchDialog() {
        if (isFinishing() || isDestroyed() || destroyed.get())
            return;
        View dialogView = getLayoutInflater().inflate(StringResIds.dialog_search, null);
        final EditText searchInput = (EditText) dialogView.findViewById(ViewIds.edt_search);
        final TextView title = (TextView) dialogView.findViewById(ViewIds.txt_dialog_title);
        final TextView subtitle = (TextView) dialogView.findViewById(ViewIds.txt_dialog_subtitle);
        final android.widget.Button btnCancel = (android.widget.Button) dialogView.findViewById(ViewIds.btn_cancel);
        final android.widget.Button btnClear = (android.widget.Button) dialogView.findViewById(ViewIds.btn_clear);
        final android.widget.Button btnSearchAction = (android.widget.Button) dialogView.findViewById(ViewIds.btn_search_action);
        final View dialogContainer = dialogView.findViewById(ViewIds.search_dialog_card);
        title.setText("Pesquisar filme");
        subtitle.setText("Encontre rapidamente pelo nome do filme");
        // The field is prefilled with the current search, with the cursor placed at the end.
        searchInput.setText(searchQuery);
        Editable text = searchInput.getText();
        searchInput.setSelection(text != null ? text.length() : 0);
        // The clear button appears only while a search is active.
        btnClear.setVisibility(kotlin.text.StringsKt.isBlank(searchQuery) ? View.GONE : View.VISIBLE);
        final AlertDialog dialog = new AlertDialog.Builder(this, ResourceIdsE.dialog_theme).setView(dialogView).setCancelable(true).create();
        btnCancel.setOnClickListener(v -> dismissSafely(dialog));
        // Clearing drops the search, restores the category label and reloads that category from
        // its first page.
        btnClear.setOnClickListener(v -> {
            searchInput.setText("");
            dismissSafely(dialog);
            searchQuery = "";
            String name = selectedCategory != null ? selectedCategory.getName() : null;
            setSpinnerLabel(name != null ? name : "Categorias");
            selectCategory(selectedCategory);
        });
        btnSearchAction.setOnClickListener(v -> {
            Editable query = searchInput.getText();
            // The button and the keyboard action share this logic: trim the input, close the
            // dialog, and search only for non-blank text. Blank input just closes the dialog.
            String value = query != null ? kotlin.text.StringsKt.trim((CharSequence) query.toString()).toString() : null;
            if (value == null) value = "";
            dismissSafely(dialog);
            if (!kotlin.text.StringsKt.isBlank((CharSequence) value))
                searchFor(value);
        });
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            Editable query = searchInput.getText();
            String value = query != null ? kotlin.text.StringsKt.trim((CharSequence) query.toString()).toString() : null;
            if (value == null) value = "";
            dismissSafely(dialog);
            if (!kotlin.text.StringsKt.isBlank((CharSequence) value))
                searchFor(value);
            return true;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)
            dialogWindow.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), WindowManager.LayoutParams.WRAP_CONTENT);
        dialogView.setOnClickListener(v -> dismissSafely(dialog));
        if (dialogContainer != null)
            dialogContainer.setOnClickListener(v -> {
            });
        searchInput.requestFocus();
        Window dialogWindow2 = dialog.getWindow();
        if (dialogWindow2 != null)
            dialogWindow2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Exceptions from dismiss are swallowed, so a dialog whose window is already gone does not
     * crash the caller.
     */
    private void dismissSafely(AlertDialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void searchFor(String query) {
        String value = kotlin.text.StringsKt.trim((CharSequence) query).toString();
        // Blank text falls back to reloading the selected category instead of searching.
        if (kotlin.text.StringsKt.isBlank((CharSequence) value)) {
            selectCategory(selectedCategory);
            return;
        }
        searchQuery = value;
        // The spinner label shows the active search; resetGrid and the counter bump then discard
        // pages of the previous listing.
        setSpinnerLabel("Busca: " + value);
        resetGrid();
        loadPage(requestCounter.incrementAndGet());
    }

    private boolean isCacheNotReady() {
        // Missing preferences count as not ready: the running flag defaults to false and the ready
        // flag defaults to false.
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        return prefs.getBoolean("download_running", false) || !prefs.getBoolean("cache_pronto", false);
    }

    private void showStatus(String message, boolean visible) {
        String text = message != null ? message : "";
        // Loading messages show the animated loader instead of the text
        boolean isLoading = visible && kotlin.text.StringsKt.contains(text.toLowerCase(Locale.ROOT), "carregando", false);
        if (imgPageLoader != null)
            imgPageLoader.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (txtEmptyState == null)
            return;
        txtEmptyState.setText(isLoading ? "" : text);
        txtEmptyState.setVisibility(visible && !isLoading ? View.VISIBLE : View.GONE);
    }

    private void setupNavigation() {
        View home = findViewById(ViewIds.nav_home);
        // Nav items missing from the layout are skipped. The movies item gets a no-op listener
        // because it is the current screen.
        if (home != null)
            home.setOnClickListener(v -> startActivityIfAlive(new Intent(this, HomeActivity.class)));
        View movies = findViewById(ViewIds.nav_movies);
        if (movies != null)
            movies.setOnClickListener(v -> { });
        View series = findViewById(ViewIds.nav_series);
        if (series != null)
            series.setOnClickListener(v -> startActivityIfAlive(new Intent(this, SeriesActivity.class)));
        View live = findViewById(ViewIds.nav_live);
        if (live != null)
            live.setOnClickListener(v -> startActivityIfAlive(new Intent(this, LiveActivity.class)));
        View downloads = findViewById(ViewIds.nav_downloads);
        if (downloads != null)
            downloads.setOnClickListener(v -> startActivityIfAlive(new Intent(this, DownloadsActivity.class)));
    }

    /**
     * Truncates toward zero; 64 dp at density 2.75 gives 176 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private void checkDeviceRegistration() {
        String deviceMac;
        try {
            UserDatabase db = new UserDatabase(this);
            java.util.Map user = db.loadUser();
            // Any failure while reading the stored user, or a missing "mac" value, results in an
            // empty string, and nothing is sent.
            deviceMac = user != null ? (String) user.get("mac") : "";
            if (deviceMac == null) deviceMac = "";
        } catch (Exception ignored) {
            deviceMac = "";
        }
        if (kotlin.text.StringsKt.isBlank((CharSequence) deviceMac))
            return;
        // Keeps only hex digits and uppercases them; "aa:bb:cc:11:22:33" becomes "AABBCC112233".
        String normalizedMac = new kotlin.text.Regex("[^A-Fa-f0-9]").replace((CharSequence) deviceMac, "").toUpperCase(Locale.ROOT);
        // The request runs on a plain thread outside the executors, so onDestroy does not stop it;
        // only the destroyed check in the UI callback guards the screen.
        new Thread(() -> {
            try {
                FormBody formBody = new FormBody.Builder().add("mac", normalizedMac).build();
                Request postRequest = new Request.Builder().url(com.vellenix.android.PanelApi.getAuthUrl()).post(formBody).build();
                Response response = NetworkClient.INSTANCE.getClient().newCall(postRequest).execute();
                ResponseBody body = response.body();
                String bodyString = body != null ? body.string() : "";
                if (bodyString == null) bodyString = "";
                // The body is read fully before the response is closed, then parsed as JSON. A
                // non-JSON body throws and is silently ignored.
                response.close();
                JSONObject json = new JSONObject(bodyString);
                if (!Intrinsics.areEqual(json.optString("status"), "ok"))
                    return;
                // "vencimento" is read as a long in milliseconds, defaulting to 0 when absent, and
                // passed to the subscription check on the UI thread.
                final long vencimentoMs = json.optLong("vencimento", 0L);
                runOnUiThread(() -> {
                    if (destroyed.get()) return;
                    SubscriptionNotifier.INSTANCE.checkSubscription(this, vencimentoMs);
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Runs in order: trim id and name, drop blank names and totals ≤ 0, drop names flagged as
     * adult, drop demo-like names, then remove duplicates. Input order is kept throughout.
     */
    private List filterMovies(List source) {
        ArrayList out = new ArrayList();
        ArrayList cleanedList = new ArrayList();
        for (CatalogCategory category : (List<CatalogCategory>) source) {
            String id = kotlin.text.StringsKt.trim((CharSequence) category.getId()).toString();
            String name = kotlin.text.StringsKt.trim((CharSequence) category.getName()).toString();
            // Each category is copied with its trimmed id and name, so the input objects are not
            // changed.
            cleanedList.add(CatalogCategory.copy$default(category, id, name, 0, 0, 12, null));
        }
        ArrayList noEmpty = new ArrayList();
        for (CatalogCategory category : (List<CatalogCategory>) cleanedList)
            if (!kotlin.text.StringsKt.isBlank((CharSequence) category.getName()) && category.getTotal() > 0)
                noEmpty.add(category);
        ArrayList safe = new ArrayList();
        for (CatalogCategory category : (List<CatalogCategory>) noEmpty)
            if (!SportsFilter.INSTANCE.isAdult(category.getName()))
                safe.add(category);
        ArrayList noDemo = new ArrayList();
        for (CatalogCategory category : (List<CatalogCategory>) safe) {
            String lower = category.getName().toLowerCase(Locale.ROOT);
            // Matching is case-insensitive and substring-based, so any name containing "demo" is
            // dropped.
            if (kotlin.text.StringsKt.contains(lower, "demo", false) || kotlin.text.StringsKt.contains(lower, "demonstra", false) || kotlin.text.StringsKt.contains(lower, "demost", false))
                continue;
            noDemo.add(category);
        }
        HashSet seen = new HashSet();
        for (CatalogCategory category : (List<CatalogCategory>) noDemo) {
            // Duplicates share an id and a name that is equal ignoring case. For example,
            // "10|ação" matches for both "Ação" and "AÇÃO", and only the first one is kept.
            String key = category.getId() + "|" + category.getName().toLowerCase(Locale.ROOT);
            if (seen.add(key))
                out.add(category);
        }
        return out;
    }

    private void configureFocus(int selectedId) {
        AccentTheme.styleMenuItems(this, selectedId);
    }

    private void startActivityIfAlive(Intent intent) {
        // Navigation is ignored once the screen is finishing or destroyed; GuestAccess decides
        // whether the target may open.
        if (isFinishing() || isDestroyed() || destroyed.get())
            return;
        GuestAccess.startActivityGuarded(this, intent);
    }

}

/*
 * Robolectric tests drive the Movies screen against a local stub server that each test starts
 * fresh and mutates through stubs.iptv before opening any screen. AppFlow logs in and reaches
 * home; a click on the Movies nav item records an intent, and the test builds the activity from
 * it, since started activities are only captured. The helpers read the grid adapter's titles and
 * the spinner's label. waitFor alternates real sleeps with idling the main looper, so background
 * loads can post their results. The tests cover the category picker, search and its empty state,
 * details with favourites, playback and resume, paging past the local table, and posters fetched
 * on demand.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Movies screen opened from home: categories, search, details with favourite, playing. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    /**
     * Recreated by startStubs for every test; tests add categories and movies to it before the
     * screen that reads them opens.
     */
    private StubServer stubs;
    /**
     * Shared by the helpers: waitForActivity yields the next started intent, and app backs the
     * preferences and CatalogRepository reads.
     */
    private final AppFlow flow = new AppFlow();

    @Before
    public void startStubs() throws Exception {
        // The port is fixed, and the expected URLs in the assertions are built from
        // stubs.baseUrl().
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        // Each test binds the same fixed port, so the server is stopped after every test.
        stubs.stop();
    }

    /** Logs in, loads the catalogue, opens home and clicks its Movies nav item. */
    private MoviesActivity openMovies() throws Exception {
        return openMovies(flow.home(flow.openHome()));
    }

    /**
     * Takes a home that is already open, so a test can change the stub data between indexing the
     * catalogue and opening Movies.
     */
    private MoviesActivity openMovies(HomeActivity home) throws Exception {
        home.findViewById(R.id.navMovies).performClick();
        // The click only records the intent; a null here means nothing was started.
        Intent next = flow.waitForActivity();
        assertNotNull(next);
        assertEquals(MoviesActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume on an activity built from the captured intent.
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, next).setup().get();
        // Returns only after the first page has filled the grid, or after about ten seconds if it
        // never does.
        waitFor(() -> grid(movies).getCount() > 0);
        return movies;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Stops early once the condition holds, otherwise runs at most 100 rounds of 100 ms sleep
        // plus 100 ms of looper time; it never fails by itself, so a condition that never holds
        // surfaces in the caller's assertions.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Let the page loads settle (the next page is asked 180 ms after the first).
        Thread.sleep(200);
        // Runs even when the condition held at once, so delayed posts due within 500 ms of looper
        // time are executed before the caller asserts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static MoviesGridAdapter grid(MoviesActivity movies) {
        // Throws ClassCastException if the grid holds any other adapter type.
        return (MoviesGridAdapter) ((GridView) movies.findViewById(R.id.grid_filmes)).getAdapter();
    }

    /**
     * Titles come back in adapter order, which the assertions compare exactly.
     */
    private static List<String> titles(MoviesActivity movies) {
        List<String> out = new ArrayList<>();
        MoviesGridAdapter adapter = grid(movies);
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(adapter.getItem(i).getName());
        }
        return out;
    }

    private static String spinnerLabel(MoviesActivity movies) {
        // The spinner's adapter item 0 is read as the current label, which holds a category name
        // or the "Busca: " search label.
        return (String) ((Spinner) movies.findViewById(R.id.spinner_categorias)).getAdapter().getItem(0);
    }

    @Test
    public void moviesOpensOnTheFirstCategoryAndThePickerSwitchesCategory() throws Exception {
        // The server also has an adult and a demo category: the picker leaves both out.
        stubs.iptv.addVodCategory("18", "Adultos");
        // Each excluded category gets a movie, so its absence from the picker is not explained by
        // its being empty.
        stubs.iptv.addMovie(601, "Noite Quente", "18");
        stubs.iptv.addVodCategory("19", "Demonstração");
        stubs.iptv.addMovie(602, "Filme de Demonstração", "19");
        MoviesActivity movies = openMovies();

        // The screen opens on "Ação", the first category left in the picker.
        assertEquals("Ação", spinnerLabel(movies));
        assertEquals(List.of("Velocidade Máxima no Porto", "A Última Missão"), titles(movies));

        Spinner spinner = movies.findViewById(R.id.spinner_categorias);
        long now = SystemClock.uptimeMillis();
        // One ACTION_UP at (1,1) is what opens the picker; the dialog is then taken as the latest
        // AlertDialog shown.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = picker.findViewById(R.id.list_categories);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            names.add((String) options.getAdapter().getItem(i));
        }
        assertEquals(List.of("Ação", "Drama", "Infantil"), names);
        // Position 1 is "Drama" in the list just asserted; picking it must close the dialog and
        // reload the grid.
        shadowOf(options).performItemClick(1);
        waitFor(() -> titles(movies).contains("O Farol"));

        assertFalse(picker.isShowing());
        assertEquals("Drama", spinnerLabel(movies));
        assertEquals(List.of("O Farol", "Cartas de Inverno"), titles(movies));
    }

    private static void search(MoviesActivity movies, String text) {
        movies.findViewById(R.id.btn_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_search)).setText(text);
        dialog.findViewById(R.id.btn_search_action).performClick();
    }

    @Test
    public void searchShowsMatchingMoviesOrTheNoResultMessage() throws Exception {
        MoviesActivity movies = openMovies();
        TextView empty = movies.findViewById(R.id.txt_empty_state);

        // The padded, lowercase query still matches "O Farol", and the label shows it trimmed as
        // "Busca: farol".
        search(movies, "  farol ");
        waitFor(() -> titles(movies).contains("O Farol"));

        assertEquals("Busca: farol", spinnerLabel(movies));
        assertEquals(List.of("O Farol"), titles(movies));
        assertEquals(View.GONE, empty.getVisibility());

        // With no match the grid empties and the empty-state text becomes visible, which is what
        // the wait checks.
        search(movies, "inexistente");
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        assertEquals(0, grid(movies).getCount());
        assertEquals("Nenhum filme encontrado para esta busca", empty.getText().toString());
    }

    @Test
    public void movieOpensItsDetailsAndTheHeartTogglesTheFavourite() throws Exception {
        MoviesActivity movies = openMovies();
        GridView gridView = movies.findViewById(R.id.grid_filmes);

        // Clicks the view built for position 1, "A Última Missão", rather than the grid's item
        // click.
        grid(movies).getView(1, null, gridView).performClick();
        Intent next = flow.waitForActivity();
        assertNotNull(next);
        assertEquals(MovieDetailsActivity.class.getName(), next.getComponent().getClassName());
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, next).setup().get();
        View loading = details.findViewById(R.id.loadingMeta);
        LinearLayout related = details.findViewById(R.id.relatedContainer);
        // Details are asserted only once the metadata loader is hidden and at least one related
        // row exists.
        waitFor(() -> loading.getVisibility() == View.GONE && related.getChildCount() > 0);

        assertEquals("A Última Missão", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("DUB", ((TextView) details.findViewById(R.id.txtAudio)).getText().toString());
        assertEquals("Ação", ((TextView) details.findViewById(R.id.txtGenres)).getText().toString());
        // Without TMDB the rating and plot stay at their placeholders.
        assertEquals("★ 0,0", ((TextView) details.findViewById(R.id.txtRating)).getText().toString());
        assertEquals("", ((TextView) details.findViewById(R.id.txtDescription)).getText().toString());
        // The other four movies of the catalogue are offered as related.
        assertEquals(4, related.getChildCount());

        View heart = details.findViewById(R.id.btnFavHeart);
        // The content description flips with the favourite state, as the next assertions check.
        assertEquals("Adicionar aos favoritos", heart.getContentDescription().toString());
        heart.performClick();

        assertTrue(heart.isSelected());
        assertEquals("Remover dos favoritos", heart.getContentDescription().toString());
        List<String> favourites = new ArrayList<>();
        // A new repository reads the stored favourites, so the toggle must have been persisted,
        // not only shown.
        for (MovieItem item : new CatalogRepository(flow.app).getFavoriteMovies()) {
            favourites.add(item.getName());
        }
        assertEquals(List.of("A Última Missão"), favourites);

        heart.performClick();

        assertFalse(heart.isSelected());
        assertTrue(new CatalogRepository(flow.app).getFavoriteMovies().isEmpty());
    }

    @Test
    public void playStreamsTheMovieAndLeavingSavesWhereToResume() throws Exception {
        MoviesActivity movies = openMovies();
        grid(movies).getView(1, null, (GridView) movies.findViewById(R.id.grid_filmes)).performClick();
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, flow.waitForActivity()).setup().get();

        details.findViewById(R.id.btnPlay).performClick();
        Intent next = flow.waitForActivity();
        assertNotNull(next);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // Movie 202 plays from the stub's movie path with an .mkv extension, and the intent's
        // "url" extra must equal it exactly.
        String url = stubs.baseUrl() + "/movie/demo/demo123/202.mkv";
        assertEquals(url, next.getStringExtra("url"));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        // About three seconds of real and looper time let playback advance, so the saved position
        // passes 1000 ms.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Leaving through pause, stop and destroy is what saves the position and the history
        // entry.
        player.pause().stop().destroy();

        // The panel heard the playback, and leaving kept the position and the history entry.
        Map<String, Object> heartbeat = stubs.panel.heartbeats().stream().filter(b -> url.equals(b.get("content_url"))).findFirst().get();
        assertEquals("1", heartbeat.get("is_playing"));
        // Mode 0 is MODE_PRIVATE; the key is "movie_pos_" followed by the full URL.
        long position = flow.app.getSharedPreferences("PlayerPrefs", 0).getLong("movie_pos_" + url, 0);
        assertTrue(position > 1000);
        List<String> continueWatching = new ArrayList<>();
        for (MovieItem item : new CatalogRepository(flow.app).getContinueWatchingMovies()) {
            continueWatching.add(item.getName() + " " + item.getUrl());
        }
        assertEquals(List.of("A Última Missão " + url), continueWatching);

        // Opening the movie again starts where it was left.
        ActivityController<PlayerActivity> againScreen = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        // The time label is mm:ss from the saved position; for 65400 ms that is 65400 / 60000 = 1
        // and 65 % 60 = 5, giving "01:05".
        assertEquals(String.format("%02d:%02d", position / 60000, position / 1000 % 60),
                ((TextView) againScreen.get().findViewById(R.id.txtCurrentTime)).getText().toString());
        againScreen.pause().stop().destroy();

        // A movie watched to the end starts again from the beginning.
        SharedPreferences prefs = flow.app.getSharedPreferences("PlayerPrefs", 0);
        // Sets the saved position to the stored duration; commit() writes synchronously, so the
        // next player sees it at setup.
        prefs.edit().putLong("movie_pos_" + url, prefs.getLong("movie_dur_" + url, 0)).commit();
        PlayerActivity ended = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        // A position at the stored duration counts as finished, so the player shows 00:00 instead
        // of resuming.
        assertEquals("00:00", ((TextView) ended.findViewById(R.id.txtCurrentTime)).getText().toString());
    }

    /** Picks the category in the spinner's picker dialog, as the user does. */
    private static void pickCategory(MoviesActivity movies, String name) {
        Spinner spinner = movies.findViewById(R.id.spinner_categorias);
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The picker is again taken as the latest AlertDialog shown.
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_categories);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Every item with a matching name is clicked; an absent name clicks nothing and raises
            // no error here.
            if (name.equals(options.getAdapter().getItem(i))) shadowOf(options).performItemClick(i);
        }
    }

    @Test
    public void thePageTheLocalTableLacksComesFromTheServersCategoryList() throws Exception {
        // A category that fills exactly one page when the catalogue is indexed...
        int page = DeviceUtils.INSTANCE.pageSizeFor(flow.app);
        stubs.iptv.addVodCategory("14", "Lançamentos");
        for (int i = 1; i <= page; i++) {
            // Names are zero-padded, so movie 401 is "Lançamento 01" and the last one is numbered
            // after the page size.
            stubs.iptv.addMovie(400 + i, String.format("Lançamento %02d", i), "14");
        }
        // Home indexes the catalogue here, so the local table holds exactly one page for this
        // category.
        HomeActivity home = flow.home(flow.openHome());
        // ...and gains two titles on the server afterwards, before the Movies screen opens: it may
        // open on this category and ask for the next page at once.
        stubs.iptv.addMovie(501, "Estreia da Semana", "14");
        stubs.iptv.addMovie(502, "Sessão Extra", "14");
        // The two extra titles exist only on the server when Movies opens.
        MoviesActivity movies = openMovies(home);

        pickCategory(movies, "Lançamentos");
        // Passes only when both pages have loaded: the local one plus the two titles read from the
        // server.
        waitFor(() -> titles(movies).size() == page + 2);

        // The first page is the local one; the next page's offset finds no local rows, so the
        // server's get_vod_streams list for the category is read past the same offset.
        List<String> titles = titles(movies);
        assertEquals(page + 2, titles.size());
        assertEquals("Lançamento 01", titles.get(0));
        assertEquals(String.format("Lançamento %02d", page), titles.get(page - 1));
        assertEquals(List.of("Estreia da Semana", "Sessão Extra"), titles.subList(page, page + 2));
        // The last title plays movie 502 with an .mp4 extension, built from the stub's base URL.
        assertEquals(stubs.baseUrl() + "/movie/demo/demo123/502.mp4", grid(movies).getItem(page + 1).getUrl());
        assertEquals(View.GONE, ((TextView) movies.findViewById(R.id.txt_empty_state)).getVisibility());
    }

    @Test
    public void aMovieListedWithoutAPosterGetsItFromTheServersMovieInfo() throws Exception {
        MoviesActivity movies = openMovies();
        pickCategory(movies, "Infantil");
        waitFor(() -> titles(movies).contains("A Turma do Quintal"));
        // The stub lists this movie with an empty logo, which is what makes the screen look the
        // poster up.
        assertEquals("", grid(movies).getItem(0).getLogo());

        // Binding the row without a poster asks get_vod_info and stores the image it names.
        grid(movies).getView(0, null, (GridView) movies.findViewById(R.id.grid_filmes));
        CatalogRepository catalog = new CatalogRepository(flow.app);
        // The stored row in the repository is polled, not the adapter item, so the poster must
        // have been saved.
        waitFor(() -> !catalog.getMoviesByCategoryExact("13", "Infantil", 0, 48).get(0).getLogo().isEmpty());

        // The saved poster is the image URL the stub's movie info names, on the stub's base URL.
        assertEquals(stubs.baseUrl() + "/img/poster205.png", catalog.getMoviesByCategoryExact("13", "Infantil", 0, 48).get(0).getLogo());
    }
}

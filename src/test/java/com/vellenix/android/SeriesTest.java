/*
 * Drives the Series screens under Robolectric against a local stub server, which is started on
 * port 18080 before each test and stopped after it, followed by AppFlow.freshInstall. Each test
 * reaches Home through AppFlow and catches each intent the app fires with flow.waitForActivity. It
 * then builds the next activity itself from that intent with Robolectric.buildActivity, so the
 * screen gets the extras the app set. Asynchronous work is awaited by sleeping and idling the main
 * looper in 100 ms rounds until a condition holds. The tests cover category browsing and search,
 * seasons and episodes, playback with watched marks and episode switching, and resume position,
 * favourites and Home's continue-watching row.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** The Series screen opened from home: categories, search, details, playing episodes. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    /**
     * The MAC is saved with the user and registered with the panel stub, so the device the app
     * reports and the panel's device record match.
     */
    private static final String MAC = "AA:BB:CC:00:00:31";
    private StubServer stubs;
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppFlow, whose app
     * context the helpers and assertions read.
     */
    private final AppFlow flow = new AppFlow();

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
        AppFlow.freshInstall();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Both halves of a round are needed: the sleep gives background threads time to talk to
        // the stub server, and the idle runs the main-thread callbacks they posted. 100 rounds of
        // 100 ms give the 10 s bound, and the final assertTrue fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Uses the same round as waitFor but a fixed number of times with no condition, for settling
     * pending work; run(3) is 300 ms of sleep plus 300 ms of looper time.
     */
    private static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Takes the next activity intent the app started and checks that it targets the expected
     * class; callers build the screen from the returned intent.
     */
    private Intent next(Class<?> screen) throws InterruptedException {
        Intent next = flow.waitForActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Logs in, loads the catalogue, opens home and clicks its Series nav item. */
    private SeriesActivity openSeries() throws Exception {
        // Clicking navSeries only records an intent, so the Series activity is built here from the
        // intent that next() catches.
        HomeActivity home = flow.home(flow.openHome());
        home.findViewById(R.id.navSeries).performClick();
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, next(SeriesActivity.class)).setup().get();
        // The grid fills asynchronously, so the helper returns only once it holds at least one
        // series.
        waitFor(() -> grid(series).getCount() > 0);
        return series;
    }

    private static SeriesGridAdapter grid(SeriesActivity series) {
        return (SeriesGridAdapter) ((GridView) series.findViewById(R.id.gridSeries)).getAdapter();
    }

    /**
     * Reads names through the adapter rather than the grid's child views, so the list reflects the
     * data whether or not any cards were laid out.
     */
    private static List<String> titles(SeriesActivity series) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid(series).getCount(); i++) out.add(grid(series).getItem(i).getNome());
        return out;
    }

    private static String spinnerLabel(SeriesActivity series) {
        // Item 0 of the spinner's adapter is read as the visible label; the test expects it to
        // become the chosen category, or "Busca: <text>" after a search.
        return (String) ((Spinner) series.findViewById(R.id.spinnerCategorias)).getAdapter().getItem(0);
    }

    /**
     * Opens the search dialog, types into the latest AlertDialog's input and confirms it; results
     * arrive asynchronously, so callers wait afterwards.
     */
    private static void search(SeriesActivity series, String text) {
        series.findViewById(R.id.btnSearch).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputSearch)).setText(text);
        dialog.findViewById(R.id.btnSearchOk).performClick();
    }

    @Test
    public void seriesBrowseByCategoryAndSearch() throws Exception {
        SeriesActivity series = openSeries();

        // On opening, the first category of the stub catalogue is selected, and it holds exactly
        // one series.
        assertEquals("Suspense", spinnerLabel(series));
        assertEquals(List.of("Rio Sombrio"), titles(series));

        // One ACTION_UP touch at (1, 1) opens the category picker, which is an AlertDialog with
        // its own listCategories list rather than a platform dropdown.
        long now = SystemClock.uptimeMillis();
        ((Spinner) series.findViewById(R.id.spinnerCategorias)).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = picker.findViewById(R.id.listCategories);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) names.add((String) options.getAdapter().getItem(i));
        // The stand-in's two series categories, in its order.
        assertEquals(2, names.size());
        assertEquals("Suspense", names.get(0));
        // Choosing the second option must close the picker, relabel the spinner and reload the
        // grid with only that category's series.
        shadowOf(options).performItemClick(1);
        waitFor(() -> titles(series).contains("Escritório 42"));
        assertFalse(picker.isShowing());
        assertEquals(names.get(1), spinnerLabel(series));
        assertEquals(List.of("Escritório 42"), titles(series));

        // Search spans every category.
        search(series, " sombrio ");
        // The padded query " sombrio " finds "Rio Sombrio" while another category is shown. The
        // label then reads "Busca: sombrio", so the text is trimmed and matched regardless of
        // case.
        waitFor(() -> titles(series).contains("Rio Sombrio"));
        assertEquals("Busca: sombrio", spinnerLabel(series));
        assertEquals(List.of("Rio Sombrio"), titles(series));

        TextView empty = series.findViewById(R.id.txtEmptyState);
        // A query with no match empties the grid and makes the empty-state text visible in its
        // place.
        search(series, "inexistente");
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid(series).getCount());
        assertEquals("Nenhuma série encontrada para esta busca", empty.getText().toString());
    }

    /** Opens the first series of the Series screen (Rio Sombrio) and waits for its episodes. */
    private ActivityController<SeriesDetailsActivity> openDetails() throws Exception {
        // DeviceMacId reads the MAC saved with the user first; the login keeps it.
        new UserDatabase(flow.app).saveUser(MAC, "", "", "", "", "", "");
        // This call relies on the user saved just above.
        SeriesActivity series = openSeries();
        // The card for position 0 is built with getView and clicked; the details intent must carry
        // the series name in the "serie" extra.
        grid(series).getView(0, null, (GridView) series.findViewById(R.id.gridSeries)).performClick();
        Intent intent = next(SeriesDetailsActivity.class);
        assertEquals("Rio Sombrio", intent.getStringExtra("serie"));
        ActivityController<SeriesDetailsActivity> details = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup();
        // Episodes load after setup, so the controller is returned only once the list has rows.
        // Tests can then pause, stop and restart the details.
        waitFor(() -> episodes(details.get()).getAdapter().getCount() > 0);
        return details;
    }

    private static ListView episodes(SeriesDetailsActivity details) {
        return details.findViewById(R.id.listEpisodes);
    }

    /** Episode titles of the shown season, with "*" after each one marked watched. */
    private static List<String> episodeRows(SeriesDetailsActivity details) {
        // Each row is built by the adapter for its position, so every episode is read whether or
        // not the list has drawn it.
        ListView list = episodes(details);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean watched = row.findViewById(R.id.txtEpisodeWatched).getVisibility() == View.VISIBLE;
            out.add(((TextView) row.findViewById(R.id.txtEpisodeTitle)).getText() + (watched ? " *" : ""));
        }
        return out;
    }

    @Test
    public void detailsListSeasonsAndEpisodesFromTheServer() throws Exception {
        SeriesDetailsActivity details = openDetails().get();

        // The catalogue has no episodes, so they come from get_series_info.
        assertEquals("Rio Sombrio", ((TextView) details.findViewById(R.id.txtSerieTitle)).getText().toString());
        // The info line joins the category and the season count, which the stub's get_series_info
        // reports as two.
        assertEquals("Suspense • 2 temporadas", ((TextView) details.findViewById(R.id.txtSerieInfo)).getText().toString());
        Spinner seasons = details.findViewById(R.id.spinnerSeasons);
        assertEquals(List.of("Temporada 1", "Temporada 2"), List.of(seasons.getAdapter().getItem(0), seasons.getAdapter().getItem(1)));
        assertEquals(List.of("Rio Sombrio - S01E01 - Chegada", "Rio Sombrio - S01E02 - Maré Alta", "Rio Sombrio - S01E03 - O Barqueiro"),
                episodeRows(details));
        // Selecting the second season replaces the episode list; run(3) lets the selection
        // callback and the adapter update run before the rows are read.
        seasons.setSelection(1);
        run(3);
        assertEquals(List.of("Rio Sombrio - S02E01 - Retorno", "Rio Sombrio - S02E02 - Névoa"), episodeRows(details));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void hideControls(SeriesPlayerActivity player) throws InterruptedException {
        // Idling 6 s of looper time passes the 5 s auto-hide delay; run(2) then settles posted
        // work before the bar must be INVISIBLE.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        run(2);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.barraPlayer).getVisibility());
    }

    private static void key(SeriesPlayerActivity player, int code) {
        // Sends a full press, down then up, as a remote would.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** An episode of Rio Sombrio season 1, as get_series_info gives it, on the given host. */
    private static String episodeUrl(String host, int episode) {
        // The episode number is appended to the fixed path as two digits, so episode 2 gives
        // "<host>/series/demo/demo123/301102.mp4".
        return host + "/series/demo/demo123/3011" + String.format("%02d", episode) + ".mp4";
    }

    @Test
    public void playingAnEpisodeUsesThePanelHostMarksItDoneAndPlaysTheNext() throws Exception {
        ActivityController<SeriesDetailsActivity> details = openDetails();
        // The panel knows this device; its line hands out another host name for the same server.
        Map<String, Object> device = stubs.panel.registerMac(MAC, "demo", "demo123");
        String panelHost = "http://localhost:" + stubs.baseUrl().replaceAll(".*:", "");
        ((Map<String, Object>) ((List<?>) device.get("lines")).get(0)).put("dns", panelHost);

        shadowOf(episodes(details.get())).performItemClick(0);
        Intent intent = next(SeriesPlayerActivity.class);
        // The playlist holds all three season-1 episodes in order, all on the catalogue's base
        // URL.
        assertEquals(List.of(episodeUrl(stubs.baseUrl(), 1), episodeUrl(stubs.baseUrl(), 2), episodeUrl(stubs.baseUrl(), 3)),
                intent.getStringArrayListExtra("playlist"));
        // The details go to the background as they would behind the player, so they can later come
        // back with restart().resume().
        details.pause().stop();
        ActivityController<SeriesPlayerActivity> controller = Robolectric.buildActivity(SeriesPlayerActivity.class, intent).setup();
        SeriesPlayerActivity player = controller.get();
        assertEquals("Temporada: 1 • Episódio: 1 • Rio Sombrio Chegada", text(player, R.id.txtEpisodioBarra));
        // The heartbeat names the playlist's episode; the stream and its progress use the panel's host.
        String first = episodeUrl(stubs.baseUrl(), 1);
        // Playback counts as started once the total time leaves "--:--". The heartbeat names the
        // playlist URL on the catalogue host, not the panel host.
        waitFor(() -> !text(player, R.id.txtTotalTime).equals("--:--")
                && stubs.panel.heartbeats().stream().anyMatch(b -> first.equals(b.get("content_url"))));
        Map<String, Object> heartbeat = stubs.panel.heartbeats().stream().filter(b -> first.equals(b.get("content_url"))).findFirst().get();
        assertEquals("series", heartbeat.get("content_type"));
        assertEquals("Rio Sombrio", heartbeat.get("content_title"));
        SharedPreferences cache = flow.app.getSharedPreferences("series_cache", 0);

        // Skipping to the end: the episode ends, is marked done and watched, and the next one plays.
        for (int i = 0; i < 4; i++) player.findViewById(R.id.btnForward15).performClick();
        waitFor(() -> text(player, R.id.txtEpisodioBarra).contains("Episódio: 2"));
        // The done flag in series_cache is keyed by the URL on the panel host, the address that
        // was streamed, not the playlist's.
        assertTrue(cache.getBoolean("series_done_" + episodeUrl(panelHost, 1), false));
        assertEquals("Temporada: 1 • Episódio: 2 • Rio Sombrio Maré Alta", text(player, R.id.txtEpisodioBarra));

        // With the controls hidden (5 s after the last use), left and right switch episodes.
        hideControls(player);
        // The controls are hidden again before each key press, so left and right switch episodes:
        // left goes back to episode 1, right forward to episode 2.
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(text(player, R.id.txtEpisodioBarra).contains("Episódio: 1"));
        hideControls(player);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(text(player, R.id.txtEpisodioBarra).contains("Episódio: 2"));

        // Back on the details, the finished episode carries its mark; the series has one
        // continue-watching row for all its episodes.
        controller.pause().stop().destroy();
        // Two episodes were played, but continue_watching must hold a single series row.
        assertEquals(1, seriesRows());
        details.restart().resume();
        // run(5) lets the restarted details refresh. Only S01E01, which reached its end, carries
        // the " *" mark.
        run(5);
        assertEquals(List.of("Rio Sombrio - S01E01 - Chegada *", "Rio Sombrio - S01E02 - Maré Alta", "Rio Sombrio - S01E03 - O Barqueiro"),
                episodeRows(details.get()));
    }

    @Test
    public void leavingAnEpisodeKeepsItsPositionAndTheSeriesInHomesContinueWatching() throws Exception {
        ActivityController<SeriesDetailsActivity> details = openDetails();
        // Clicking the second row sends index 1 with the season's playlist, so the player starts
        // at episode 2.
        shadowOf(episodes(details.get())).performItemClick(1);
        Intent intent = next(SeriesPlayerActivity.class);
        assertEquals(1, intent.getIntExtra("index", -1));
        ActivityController<SeriesPlayerActivity> controller = Robolectric.buildActivity(SeriesPlayerActivity.class, intent).setup();
        SeriesPlayerActivity player = controller.get();
        // 30 rounds give 3 s of sleep and 3 s of looper time, letting playback advance past one
        // second before the position is checked.
        run(30);

        // The star keeps the series among the favourites, and a second tap takes it out.
        CatalogRepository repo = new CatalogRepository(flow.app);
        // The star toggles: the first tap adds the series, the second removes it, and the third
        // adds it back, leaving it a favourite.
        player.findViewById(R.id.btnFavorite).performClick();
        assertEquals(List.of("Rio Sombrio"), favouriteSeries(repo));
        player.findViewById(R.id.btnFavorite).performClick();
        assertTrue(favouriteSeries(repo).isEmpty());
        player.findViewById(R.id.btnFavorite).performClick();

        controller.pause().stop().destroy();
        String url = episodeUrl(stubs.baseUrl(), 2);
        // The position is read under series_pos_ plus episode 2's URL on the catalogue's base URL.
        long position = flow.app.getSharedPreferences("series_cache", 0).getLong("series_pos_" + url, 0);
        assertTrue(position > 1000);
        ActivityController<SeriesPlayerActivity> again = Robolectric.buildActivity(SeriesPlayerActivity.class, intent).setup();
        // A new player from the same intent must resume there. The expected mm:ss comes from
        // milliseconds, e.g. 65000 gives "01:05".
        assertEquals(String.format("%02d:%02d", position / 60000, position / 1000 % 60), text(again.get(), R.id.txtCurrentTime));
        again.pause().stop().destroy();

        // Home's continue-watching row holds the series once, and its card opens the details.
        HomeActivity home = flow.home(new Intent(flow.app, HomeActivity.class));
        // The row is not laid out in this test, so one card is created and bound by hand through
        // the adapter.
        RecyclerView row = home.findViewById(R.id.continueRow);
        waitFor(() -> row.getAdapter() != null);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(1, row.getAdapter().getItemCount());
        RecyclerView.ViewHolder card = row.getAdapter().createViewHolder(row, 0);
        row.getAdapter().bindViewHolder(card, 0);
        assertEquals("Rio Sombrio", ((TextView) card.itemView.findViewById(R.id.card_title)).getText().toString());
        card.itemView.performClick();
        // Clicking the card opens the series details for "Rio Sombrio".
        assertEquals("Rio Sombrio", next(SeriesDetailsActivity.class).getStringExtra("serie"));
    }

    private static int seriesRows() {
        // Queries CacheDatabase's continue_watching table directly through the singleton cast to
        // SQLiteOpenHelper. COUNT(*) always returns one row, which moveToFirst and getInt(0) read,
        // and try-with-resources closes the cursor.
        Object helper = CacheDatabase.getInstance();
        try (Cursor c = ((SQLiteOpenHelper) helper).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM continue_watching WHERE tipo='series'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static List<String> favouriteSeries(CatalogRepository repo) {
        List<String> out = new ArrayList<>();
        // Maps the repository's favourite series to their names, for comparing with plain string
        // lists.
        for (SeriesItem item : repo.getFavoriteSeries()) out.add(item.getNome());
        return out;
    }
}

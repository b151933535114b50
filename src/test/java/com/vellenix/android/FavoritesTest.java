/*
 * Opens Home by device MAC against the stub panel and IPTV servers, then goes through the side
 * panel to the Favourites screen. The tests check the order items are listed in, the intents they
 * start, the refresh on returning from details, and the subscription warning and expiry dialogs.
 * Favourites are written straight through CatalogRepository.toggleFavorite with the arguments each
 * screen would pass, before Favourites opens. openFavorites runs the looper for 1.5 s after setup
 * so the background loads and the subscription check can finish. dialogShowing then finds a dialog
 * by searching the view trees of the shown dialogs for text that starts with a given prefix.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vellenix.stubs.Panel;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Favourites screen, opened from Home's side panel, and its expiry check. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * A new stub server per test, stopped in stopStubs; its panel and iptv parts are set up by the
     * tests themselves.
     */
    private StubServer stubs;
    /**
     * Supplies flow.app and the navigation helpers; waitForActivity returns the next started
     * intent.
     */
    private final AppFlow flow = new AppFlow();

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /** Signs in by the device MAC on the panel line the reseller gave it and returns Home. */
    private HomeActivity openHome(String mac, String user, String pass) throws Exception {
        // The MAC must be registered on the panel before openHomeByMac, or sign-in by that MAC
        // finds no line.
        stubs.panel.registerMac(mac, user, pass);
        return flow.home(flow.openHomeByMac(mac));
    }

    /** Home's side panel → Favoritos, and the screen the app opens. */
    private ActivityController<FavoritesActivity> openFavorites(HomeActivity home) throws Exception {
        // The side panel has to be opened first so its Favoritos item can be clicked.
        home.findViewById(R.id.openPanelButton).performClick();
        home.findViewById(R.id.favoritesNavItem).performClick();
        Intent next = flow.waitForActivity();
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
        // The controller is returned rather than the activity so a test can drive its lifecycle,
        // as the unfavouriting test does with pause, stop and restart.
        ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class, next).setup();
        // A fixed wait is used instead of a condition because some tests expect a dialog and
        // others expect none.
        settle(1500);
        return favorites;
    }

    private static void settle(long ms) throws InterruptedException {
        // 1500 ms gives 15 rounds, each a 100 ms real sleep followed by 100 ms of main-looper
        // tasks.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Same polling as the other screens' tests: up to 100 rounds of 100 ms, returning the last
        // check unasserted.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    private static GridView grid(FavoritesActivity favorites) {
        return favorites.findViewById(R.id.gridFavorites);
    }

    private static List<String> titles(FavoritesActivity favorites) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = grid(favorites).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Grid items are MatchListItem objects whatever their type, so titles come from
            // getTitle.
            out.add(((MatchListItem) adapter.getItem(i)).getTitle());
        }
        return out;
    }

    private Intent tap(FavoritesActivity favorites, int position) throws InterruptedException {
        GridView gridView = grid(favorites);
        // A new view is built for the position and clicked; the intent its listener starts is
        // returned.
        gridView.getAdapter().getView(position, null, gridView).performClick();
        return flow.waitForActivity();
    }

    private static boolean showsText(View view, String text) {
        // A prefix match: a TextView counts if its text starts with the wanted text, which lets
        // tests check a message whose end varies.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        // Depth-first through ViewGroup children, stopping at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The showing dialog with the given text, or null. */
    private static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs already closed are skipped by isShowing; the first showing match in the
            // shadow's order is returned.
            if (dialog.isShowing() && showsText(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void listsFavouriteMoviesThenSeriesOpensEachAndWarnsOfTheEndingSubscription() throws Exception {
        // quase's line ends in 2 days.
        HomeActivity home = openHome("AA:BB:CC:00:00:31", "quase", "quase123");
        // Favourited elsewhere with what each screen passes to the app's writer (Live, series
        // details, movie details).
        CatalogRepository repo = new CatalogRepository(flow.app);
        // A live channel is favourited too, to show that the Favourites screen leaves it out.
        ChannelItem channel = repo.getLiveChannels("").get(0);
        repo.toggleFavorite("live", channel.getName(), channel.getLogo(), channel.getUrl(), channel.getPlan());
        SeriesItem series = repo.findSeriesByName("Rio Sombrio");
        // Series favourites take the series name where the other types take a URL.
        repo.toggleFavorite("series", series.getNome(), series.getLogo(), series.getNome(), series.getCategory());
        MovieItem movie = repo.findMovieByName("O Farol");
        repo.toggleFavorite("movie", movie.getName(), movie.getLogo(), movie.getUrl(), movie.getCategory());

        // The three favourites are already stored, so the list is built from them on open.
        FavoritesActivity favorites = openFavorites(home).get();

        // Movies come first, then series; live channels are listed on Home and Live, not here.
        assertEquals(List.of("O Farol", "Rio Sombrio"), titles(favorites));
        // The warning dialog is found by its title prefix; the next line checks its body for the
        // days-left text.
        Dialog warning = dialogShowing("Assinatura Próxima do Vencimento");
        assertNotNull(warning);
        assertTrue(showsText(warning.getWindow().getDecorView(), "Sua assinatura vence em 1 dia(s)."));

        // Position 0 is the movie and 1 the series, matching the order asserted above.
        Intent details = tap(favorites, 0);
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("O Farol", details.getStringExtra("title"));
        // Movie details get the stored URL and logo as extras, the same values passed to
        // toggleFavorite.
        assertEquals(movie.getUrl(), details.getStringExtra("url"));
        assertEquals(movie.getLogo(), details.getStringExtra("logo"));
        Intent seriesDetails = tap(favorites, 1);
        assertEquals(SeriesDetailsActivity.class.getName(), seriesDetails.getComponent().getClassName());
        // The series screen gets the name under "serie" and the logo under "poster".
        assertEquals("Rio Sombrio", seriesDetails.getStringExtra("serie"));
        assertEquals(series.getLogo(), seriesDetails.getStringExtra("poster"));
    }

    @Test
    public void unfavouritingOnTheDetailsScreenEmptiesTheListOnReturn() throws Exception {
        // demo's line has 30 days left: no warning.
        HomeActivity home = openHome("AA:BB:CC:00:00:01", "demo", "demo123");
        CatalogRepository repo = new CatalogRepository(flow.app);
        MovieItem movie = repo.findMovieByName("A Última Missão");
        repo.toggleFavorite("movie", movie.getName(), movie.getLogo(), movie.getUrl(), movie.getCategory());
        ActivityController<FavoritesActivity> favorites = openFavorites(home);
        assertEquals(List.of("A Última Missão"), titles(favorites.get()));
        // The bare prefix "Assinatura" matches both the warning and the expired title, so null
        // proves neither is showing.
        assertNull(dialogShowing("Assinatura"));

        // Details are built from the intent the tap started, so its heart button acts on the same
        // favourite.
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, tap(favorites.get(), 0)).setup().get();
        // Stopping Favourites before the click and restarting it after mirrors leaving and coming
        // back, which is when the list must reload.
        favorites.pause().stop();
        View heart = details.findViewById(R.id.btnFavHeart);
        // The heart's description says it would remove, proving the movie is a favourite before
        // the click.
        assertEquals("Remover dos favoritos", heart.getContentDescription().toString());
        heart.performClick();
        favorites.restart().start().resume();

        assertTrue(waitFor(() -> titles(favorites.get()).isEmpty()));
        // No child views either, so the grid shows no stale cards after the reload.
        assertEquals(0, grid(favorites.get()).getChildCount());
    }

    @Test
    public void anExpiredSubscriptionBlocksTheScreenAndLogsOutToLogin() throws Exception {
        String mac = "AA:BB:CC:00:00:32";
        HomeActivity home = openHome(mac, "quase", "quase123");
        // Home's background sync has found the line valid; it lapses while the app is open.
        assertNotNull(new UserDatabase(flow.app).loadUser());
        // The account's expiry is set 60 s in the past, counted in seconds since the epoch as the
        // division by 1000 makes it.
        stubs.iptv.addAccount("quase", "quase123", System.currentTimeMillis() / 1000 - 60, false);

        // Opening the screen and settling lets the subscription check run and find the lapsed
        // line.
        openFavorites(home);

        Dialog expired = dialogShowing("Assinatura Vencida");
        assertNotNull(expired);
        // Back does not close it.
        expired.onBackPressed();
        assertTrue(expired.isShowing());
        List<Button> buttons = new ArrayList<>();
        // The buttons are gathered in view-tree order, and the first one is expected to be the
        // login action.
        collectButtons(expired.getWindow().getDecorView(), buttons);
        assertEquals("Ir para login", buttons.get(0).getText().toString());
        buttons.get(0).performClick();

        Intent login = flow.waitForActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told it was opened by a logout and why, and the stored user is
        // cleared.
        assertTrue(login.getBooleanExtra("logged_out", false));
        assertEquals("Conta vencida. Faça login novamente após a renovação.", login.getStringExtra("logout_reason"));
        assertNull(new UserDatabase(flow.app).loadUser());
        // The panel is told in the background.
        assertTrue(waitFor(() -> !((List<?>) stubs.panel.records().get("logouts")).isEmpty()));
        // The first logout record is read; its MAC goes through Panel.normMac before it is
        // compared with the MAC used to sign in.
        Map<?, ?> logout = (Map<?, ?>) ((List<?>) stubs.panel.records().get("logouts")).get(0);
        assertEquals(mac, Panel.normMac(String.valueOf(logout.get("mac"))));
        assertEquals(Boolean.TRUE, logout.get("cleared"));
    }

    /**
     * Depth-first collection in view-tree order; a Button's own children are not searched.
     */
    private static void collectButtons(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

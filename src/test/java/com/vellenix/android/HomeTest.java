/*
 * Opens HomeActivity through AppFlow against the stub server and checks what each row shows and
 * what tapping it starts. The rows covered are continue watching, favourites, ranked movies and
 * series, channel logos, matches from a sports URL set in remote config, the hero banner and
 * streaming tiles, along with category pages, panel messages, theme colours and the nav bar. Data
 * the rows read is written through CatalogRepository between flow.openHome, which returns Home's
 * intent, and flow.home, which builds it. Started screens are read with opened, which waits until
 * an intent is pending on the shadow activity and then takes it, so each click pairs with one
 * opened call in order. RecyclerView rows are checked by creating and binding a holder for every
 * adapter position.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** HomeActivity once the catalogue is ready: its rows, the matches, remote messages, the nav bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Restarted for each test and stopped in stopStubs before AppFlow.freshInstall runs.
     */
    private StubServer stubs;
    /**
     * Provides flow.app and the openHome, openHomeByMac and home helpers.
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

    /** Runs the main looper until the condition holds, for at most 15 s. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // 150 rounds of 100 ms, about 15 s; unlike the other screens' helpers it asserts the
        // condition, so a timeout fails the test here.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    /** Waits for the row's adapter and binds each of its items as the RecyclerView would. */
    private static List<View> rowItems(HomeActivity home, int rowId) throws Exception {
        RecyclerView row = home.findViewById(rowId);
        // Home sets each row's adapter once its data has loaded, so the wait comes before anything
        // is read.
        waitUntil(() -> row.getAdapter() != null);
        // Visibility is asserted only once the adapter exists, so a row that loads but stays
        // hidden fails here.
        assertEquals(View.VISIBLE, row.getVisibility());
        RecyclerView.Adapter adapter = row.getAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own holder bound as RecyclerView would bind it, with no
            // recycling, so every returned view shows one item.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(row, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(holder.itemView);
        }
        return out;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static Intent opened(Activity home, Class<?> screen) throws Exception {
        // peek leaves the intent pending; getNextStartedActivity then takes it, so the next call
        // to opened waits for a later start.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private HomeActivity homeOfDevice(String mac) throws Exception {
        return flow.home(flow.openHomeByMac(mac));
    }

    /**
     * Pre-order list that includes v itself before its descendants.
     */
    private static List<View> descendants(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(descendants(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static List<String> gridTitles(GridView grid, int titleId) {
        List<String> out = new ArrayList<>();
        // Each cell is built fresh with a null convertView and reduced to the text of the given
        // title view.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(text(grid.getAdapter().getView(i, null, grid), titleId));
        return out;
    }

    @Test
    public void rowsShowTheCatalogueAndWhatTheUserRecorded() throws Exception {
        // Home is built only at flow.home below, so what is saved here is already stored when Home
        // first reads it.
        Intent intent = flow.openHome();
        CatalogRepository repo = new CatalogRepository(flow.app);
        MovieItem watched = repo.getRandomMovies(50).get(0);
        MovieItem liked = repo.getRandomMovies(50).get(1);
        repo.saveContinueWatching("movie", watched.getName(), watched.getLogo(), watched.getUrl(), "", 60000L, true);
        repo.toggleFavorite("movie", liked.getName(), liked.getLogo(), liked.getUrl(), "");

        HomeActivity home = flow.home(intent);

        // A single saved item gives a single card, titled with the watched movie's name.
        List<View> continueCards = rowItems(home, R.id.continueRow);
        assertEquals(1, continueCards.size());
        assertEquals(watched.getName(), text(continueCards.get(0), R.id.card_title));
        List<View> favoriteCards = rowItems(home, R.id.favoritesRow);
        assertEquals(1, favoriteCards.size());
        assertEquals(liked.getName(), text(favoriteCards.get(0), R.id.card_title));
        // The counts 5 and 2 are what the stub catalogue yields for the ranked rows.
        assertEquals(5, rowItems(home, R.id.moviesRankRow).size());
        assertEquals(2, rowItems(home, R.id.seriesRankRow).size());
        List<View> logos = rowItems(home, R.id.channelsRow);
        // With no favourite channel stored, the logo row holds 9 channels, and the first opens the
        // first live channel.
        assertEquals(9, logos.size());
        logos.get(0).performClick();
        Intent player = opened(home, PlayerActivityTv.class);
        ChannelItem first = repo.getLiveChannels("").get(0);
        assertEquals(first.getUrl(), player.getStringExtra("url"));
        assertEquals(first.getName(), player.getStringExtra("nome"));
        assertEquals(first.getLogo(), player.getStringExtra("logo"));
        // -1 is read if no stream id extra was sent.
        assertEquals(first.getId(), player.getIntExtra("stream_id", -1));
    }

    @Test
    public void favouriteChannelsLeadTheLogosAndCardActionsRemoveOrOpen() throws Exception {
        Intent intent = flow.openHome();
        CatalogRepository repo = new CatalogRepository(flow.app);
        ChannelItem channel = repo.getLiveChannels("").get(3);
        // Once a channel is a favourite, the logo row holds only that one channel, as the size of
        // 1 below shows.
        repo.toggleFavorite("live", channel.getName(), channel.getLogo(), channel.getUrl(), channel.getPlan());
        SeriesItem series = repo.getRandomSeries(50).get(0);
        repo.toggleFavorite("series", series.getNome(), series.getLogo(), series.getNome(), series.getCategory());
        MovieItem watched = repo.getRandomMovies(50).get(0);
        repo.saveContinueWatching("movie", watched.getName(), watched.getLogo(), watched.getUrl(), "", 60000L, true);

        HomeActivity home = flow.home(intent);

        List<View> logos = rowItems(home, R.id.channelsRow);
        assertEquals(1, logos.size());
        logos.get(0).performClick();
        assertEquals(channel.getUrl(), opened(home, PlayerActivityTv.class).getStringExtra("url"));
        View seriesCard = rowItems(home, R.id.favoritesRow).get(0);
        // On a favourite series card the action button opens its details; on a continue-watching
        // card it removes the entry.
        seriesCard.findViewById(R.id.action_button).performClick();
        assertEquals(series.getNome(), opened(home, SeriesDetailsActivity.class).getStringExtra("serie"));
        rowItems(home, R.id.continueRow).get(0).findViewById(R.id.action_button).performClick();
        // Removing the only continue-watching entry hides both the row and its header, and clears
        // it in the repository.
        assertEquals(View.GONE, home.findViewById(R.id.continueRow).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.continueHeader).getVisibility());
        assertTrue(repo.getContinueWatchingMovies().isEmpty());
    }

    @Test
    public void heroBannerShowsTheServersNewestMovieOpensItAndIsKeptForTheNextStart() throws Exception {
        Intent intent = flow.openHome();
        HomeActivity home = flow.home(intent);
        // The hero loads from the server after Home starts, so its button is awaited before its
        // title is read.
        waitUntil(() -> home.findViewById(R.id.heroButton).getVisibility() == View.VISIBLE);
        assertEquals("Velocidade Máxima no Porto", text(home.getWindow().getDecorView(), R.id.heroTitleText));
        home.findViewById(R.id.heroButton).performClick();
        assertEquals("Velocidade Máxima no Porto", opened(home, MovieDetailsActivity.class).getStringExtra("title"));
        // The hero is cached for the next start; the cache's first value is the poster URL on the
        // stub server.
        assertEquals(stubs.baseUrl() + "/img/poster201.png", new CatalogRepository(flow.app).getHeroCache().getFirst());
    }

    @Test
    public void matchesFromTheSportsApiOpenTheirChannel() throws Exception {
        Intent intent = flow.openHome();
        // The sports URL must be in remote config before Home is built, since the matches row
        // reads it at load.
        flow.app.getSharedPreferences("remote_general_config", 0).edit()
                .putString("sports_api_url", StubServer.current().baseUrl() + "/jogos").apply();

        HomeActivity home = flow.home(intent);

        List<View> matches = rowItems(home, R.id.matchesRow);
        // The stub sports feed yields 8 matches; the loop keeps the last one with the wanted home
        // team.
        assertEquals(8, matches.size());
        View flamengo = null;
        for (View m : matches) {
            if (text(m, R.id.matchHomeTeam).equals("Flamengo")) flamengo = m;
        }
        assertNotNull(flamengo);
        assertEquals("Palmeiras", text(flamengo, R.id.matchAwayTeam));
        assertEquals("Canal Esporte 1 HD", text(flamengo, R.id.matchChannel));
        // The match opens the player on the channel named on its card.
        flamengo.performClick();
        Intent player = opened(home, PlayerActivityTv.class);
        assertEquals("Canal Esporte 1 HD", player.getStringExtra("nome"));
    }

    /** A match on a channel the list lacks finds none, even beside a channel whose name has no letters or digits. */
    @Test
    public void aMatchOnAChannelTheListLacksFindsNoOtherChannel() throws Exception {
        flow.openHome();
        // A live row named only with symbols is written straight into the cache table; the lookup
        // for a channel the list lacks must still return null rather than match it.
        new CacheDatabase(flow.app).getWritableDatabase().execSQL("INSERT INTO live(name, url) VALUES(?, ?)", new Object[]{"★★★", stubs.baseUrl() + "/live/demo/demo123/190.ts"});

        assertNull(new CatalogRepository(flow.app).findChannelForEvent("Multishow"));
    }

    /** The ranked rows leave out subtitled releases, not titles that only hold "leg" or "sub" inside a word. */
    @Test
    public void rankedRowsLeaveOutSubtitledReleasesOnly() throws Exception {
        HomeActivity home = flow.home(flow.openHome());

        // Worked example: the first title holds "sub" inside a word and stays, while the bracketed
        // "[LEG]" release is dropped, leaving 1 item.
        List<MovieItem> movies = List.of(new MovieItem("Alegria no Subúrbio", "", "", "Drama", null), new MovieItem("Noite Fria [LEG]", "", "", "Drama", null));
        assertEquals(1, new MovieAdapter(home, movies, true).getItemCount());
        // The same with series: "leg" inside a word stays, the "(Sub)" release is dropped, so 1
        // remains.
        List<SeriesItem> series = List.of(new SeriesItem("Colegas de Quarto", "", "Drama", "", null), new SeriesItem("Mar Aberto (Sub)", "", "Drama", "", null));
        assertEquals(1, new SeriesAdapter(home, series, true).getItemCount());
    }

    @Test
    public void navBarAndSidePanelOpenEachScreen() throws Exception {
        HomeActivity home = flow.home(flow.openHome());

        // Each click is followed by opened so every intent is taken before the next click.
        home.findViewById(R.id.navLive).performClick();
        opened(home, LiveActivity.class);
        home.findViewById(R.id.navMovies).performClick();
        opened(home, MoviesActivity.class);
        home.findViewById(R.id.navSeries).performClick();
        opened(home, SeriesActivity.class);
        home.findViewById(R.id.navDownloads).performClick();
        opened(home, DownloadsActivity.class);
        home.findViewById(R.id.openPanelButton).performClick();
        home.findViewById(R.id.configNavItem).performClick();
        opened(home, ConfigActivity.class);
        // The panel closes the retro area to phones (stubs/data/panel.json), so its item goes.
        waitUntil(() -> home.findViewById(R.id.retroGamesNavItem).getVisibility() == View.GONE);
    }

    @Test
    public void streamingTileListsTheProvidersTitlesFromTheCatalogue() throws Exception {
        HomeActivity home = flow.home(flow.openHome());

        // Tiles are found by their titles; a missing one stays null and its click below fails the
        // test.
        View netflix = null, disney = null;
        for (View tile : rowItems(home, R.id.streamingRow)) {
            if (text(tile, R.id.entryTitle).equals("Netflix")) netflix = tile;
            if (text(tile, R.id.entryTitle).equals("Disney+")) disney = tile;
        }
        netflix.performClick();
        Intent intent = opened(home, StreamingBrowseActivity.class);
        assertEquals("Netflix", intent.getStringExtra("provider"));
        StreamingBrowseActivity browse = Robolectric.buildActivity(StreamingBrowseActivity.class, intent).setup().get();
        TextView subtitle = browse.findViewById(R.id.streamingSubtitle);
        // The subtitle's count is awaited as the sign that the grid has filled: one title for this
        // provider.
        waitUntil(() -> subtitle.getText().toString().equals("1 conteúdos encontrados"));
        GridView grid = browse.findViewById(R.id.streamingGrid);
        assertEquals(List.of("Escritório 42"), gridTitles(grid, R.id.itemTitle));
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Série", text(item, R.id.itemType));
        item.performClick();
        // A series item starts series details with its id "302" as a string extra.
        assertEquals("302", opened(browse, SeriesDetailsActivity.class).getStringExtra("series_id"));

        disney.performClick();
        StreamingBrowseActivity none = Robolectric.buildActivity(StreamingBrowseActivity.class, opened(home, StreamingBrowseActivity.class)).setup().get();
        // The second provider has no titles, so the screen shows its empty subtitle instead of a
        // count.
        waitUntil(() -> text(none.getWindow().getDecorView(), R.id.streamingSubtitle).equals("Nenhum conteúdo encontrado neste streaming"));
    }

    /** A long press on a ranked card opens its category's page, whose items open their details. */
    @Test
    public void rankedCardsOpenTheirCategorysPage() throws Exception {
        HomeActivity home = flow.home(flow.openHome());
        View farol = null, rio = null;
        // Movie and series cards use different title views, R.id.title and R.id.titleLabel.
        for (View card : rowItems(home, R.id.moviesRankRow)) if (text(card, R.id.title).equals("O Farol")) farol = card;
        for (View card : rowItems(home, R.id.seriesRankRow)) if (text(card, R.id.titleLabel).equals("Rio Sombrio")) rio = card;

        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(farol.performLongClick());
        CategoryContentsActivity moviePage = Robolectric.buildActivity(CategoryContentsActivity.class, opened(home, CategoryContentsActivity.class)).setup().get();
        waitUntil(() -> text(moviePage.getWindow().getDecorView(), R.id.txtSubtitle).equals("Filmes disponíveis nesta categoria"));
        assertEquals("Drama", text(moviePage.getWindow().getDecorView(), R.id.txtTitle));
        GridView movies = moviePage.findViewById(R.id.gridContent);
        List<String> titles = gridTitles(movies, R.id.title);
        assertEquals(2, titles.size());
        // containsAll is used because the page's order is not asserted; titles.toString is the
        // failure message.
        assertTrue(titles.toString(), titles.containsAll(List.of("O Farol", "Cartas de Inverno")));
        movies.getAdapter().getView(titles.indexOf("Cartas de Inverno"), null, movies).performClick();
        assertEquals("Cartas de Inverno", opened(moviePage, MovieDetailsActivity.class).getStringExtra("title"));

        assertTrue(rio.performLongClick());
        CategoryContentsActivity seriesPage = Robolectric.buildActivity(CategoryContentsActivity.class, opened(home, CategoryContentsActivity.class)).setup().get();
        waitUntil(() -> text(seriesPage.getWindow().getDecorView(), R.id.txtSubtitle).equals("Séries disponíveis nesta categoria"));
        assertEquals("Suspense", text(seriesPage.getWindow().getDecorView(), R.id.txtTitle));
        GridView series = seriesPage.findViewById(R.id.gridContent);
        // The series category holds only the one series, which opens its details on click.
        assertEquals(List.of("Rio Sombrio"), gridTitles(series, R.id.seriesTitle));
        series.getAdapter().getView(0, null, series).performClick();
        assertEquals("Rio Sombrio", opened(seriesPage, SeriesDetailsActivity.class).getStringExtra("serie"));
    }

    @Test
    public void panelMessageShowsClosesByItselfAndIsAcknowledged() throws Exception {
        String mac = "AA:BB:CC:00:00:01";
        homeOfDevice(mac);

        // The message dialog appears once the panel's answer for this MAC has been fetched.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (View v : descendants(dialog.findViewById(android.R.id.content))) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        // The panel's first message for the device is its broadcast one (stubs/data/panel.json).
        assertTrue(texts.toString(), texts.contains("Bem-vindo"));
        assertTrue(texts.toString(), texts.contains("Novos filmes foram adicionados ao catálogo."));
        // The countdown text is matched by its prefix, since the seconds shown change.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Esta mensagem fecha sozinha em ")));

        // The dialog closes by itself, after which the acknowledgement reaches the panel's
        // records.
        waitUntil(() -> !dialog.isShowing());
        waitUntil(() -> !((Map<?, ?>) stubs.panel.records().get("message_acks")).isEmpty());
        Map<?, ?> acks = (Map<?, ?>) stubs.panel.records().get("message_acks");
        // The string form of the acknowledgements recorded for this MAC must start with an entry
        // beginning with 1 and a hyphen.
        assertTrue(acks.toString(), String.valueOf(acks.get(mac)).startsWith("[1-"));
    }

    @Test
    public void panelColoursAndTheResellersLogoApply() throws Exception {
        HomeActivity home = homeOfDevice("AA:BB:CC:00:00:01");

        // The panel's accent colour is stored in the "app_theme_remote" preferences before it is
        // applied.
        assertEquals("#2563EB", flow.app.getSharedPreferences("app_theme_remote", 0).getString("accent_color", ""));
        int accent = Color.parseColor("#2563EB");
        // The accent tints the Home icon and title; the Live icon stays white.
        assertEquals(accent, ((ImageView) home.findViewById(R.id.homeIcon)).getImageTintList().getDefaultColor());
        assertEquals(accent, ((TextView) home.findViewById(R.id.homeTitle)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ImageView) home.findViewById(R.id.liveIcon)).getImageTintList().getDefaultColor());
        // The reseller's logo from the panel's answer for the device is what the top logo loads.
        Object logoRequest = home.findViewById(R.id.logoTop).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertTrue(String.valueOf(logoRequest), String.valueOf(logoRequest).contains("[model=" + stubs.baseUrl() + "/api/img/revenda_7.png,"));
    }
}

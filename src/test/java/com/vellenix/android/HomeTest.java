package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 10: HomeActivity once the catalogue is ready: its rows, the matches, remote messages, the nav bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StubServer stubs;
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

    private HomeActivity home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    /** Waits for the row's adapter and binds each of its items as the RecyclerView would. */
    private static List<View> rowItems(HomeActivity home, int rowId) throws Exception {
        RecyclerView row = home.findViewById(rowId);
        waitUntil(() -> row.getAdapter() != null);
        assertEquals(View.VISIBLE, row.getVisibility());
        RecyclerView.Adapter adapter = row.getAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(row, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(holder.itemView);
        }
        return out;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static Intent opened(HomeActivity home, Class<?> screen) throws Exception {
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void rowsShowTheCatalogueAndWhatTheUserRecorded() throws Exception {
        Intent intent = flow.openHome();
        CatalogRepository repo = new CatalogRepository(flow.app);
        MovieItem watched = repo.getRandomMovies(50).get(0);
        MovieItem liked = repo.getRandomMovies(50).get(1);
        repo.saveContinueWatching("movie", watched.getName(), watched.getLogo(), watched.getUrl(), "", 60000L, true);
        repo.toggleFavorite("movie", liked.getName(), liked.getLogo(), liked.getUrl(), "");

        HomeActivity home = home(intent);

        List<View> continueCards = rowItems(home, R.id.continueRow);
        assertEquals(1, continueCards.size());
        assertEquals(watched.getName(), text(continueCards.get(0), R.id.card_title));
        List<View> favoriteCards = rowItems(home, R.id.favoritesRow);
        assertEquals(1, favoriteCards.size());
        assertEquals(liked.getName(), text(favoriteCards.get(0), R.id.card_title));
        assertEquals(5, rowItems(home, R.id.moviesRankRow).size());
        assertEquals(2, rowItems(home, R.id.seriesRankRow).size());
        List<View> logos = rowItems(home, R.id.channelsRow);
        assertEquals(7, logos.size());
        logos.get(0).performClick();
        Intent player = opened(home, PlayerActivityTv.class);
        ChannelItem first = repo.getLiveChannels("").get(0);
        assertEquals(first.getUrl(), player.getStringExtra("url"));
        assertEquals(first.getName(), player.getStringExtra("nome"));
        assertEquals(first.getLogo(), player.getStringExtra("logo"));
        assertEquals(first.getId(), player.getIntExtra("stream_id", -1));
    }

    @Test
    public void favouriteChannelsLeadTheLogosAndCardActionsRemoveOrOpen() throws Exception {
        Intent intent = flow.openHome();
        CatalogRepository repo = new CatalogRepository(flow.app);
        ChannelItem channel = repo.getLiveChannels("").get(3);
        repo.toggleFavorite("live", channel.getName(), channel.getLogo(), channel.getUrl(), channel.getPlan());
        SeriesItem series = repo.getRandomSeries(50).get(0);
        repo.toggleFavorite("series", series.getNome(), series.getLogo(), series.getNome(), series.getCategory());
        MovieItem watched = repo.getRandomMovies(50).get(0);
        repo.saveContinueWatching("movie", watched.getName(), watched.getLogo(), watched.getUrl(), "", 60000L, true);

        HomeActivity home = home(intent);

        List<View> logos = rowItems(home, R.id.channelsRow);
        assertEquals(1, logos.size());
        logos.get(0).performClick();
        assertEquals(channel.getUrl(), opened(home, PlayerActivityTv.class).getStringExtra("url"));
        View seriesCard = rowItems(home, R.id.favoritesRow).get(0);
        seriesCard.findViewById(R.id.action_button).performClick();
        assertEquals(series.getNome(), opened(home, SeriesDetailsActivity.class).getStringExtra("serie"));
        rowItems(home, R.id.continueRow).get(0).findViewById(R.id.action_button).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.continueRow).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.continueHeader).getVisibility());
        assertTrue(repo.getContinueWatchingMovies().isEmpty());
    }

    @Test
    public void matchesFromTheSportsApiOpenTheirChannel() throws Exception {
        Intent intent = flow.openHome();
        flow.app.getSharedPreferences("remote_general_config", 0).edit()
                .putString("sports_api_url", StubServer.current().baseUrl() + "/jogos").apply();

        HomeActivity home = home(intent);

        List<View> matches = rowItems(home, R.id.matchesRow);
        assertEquals(8, matches.size());
        View flamengo = null;
        for (View m : matches) {
            if (text(m, R.id.matchHomeTeam).equals("Flamengo")) flamengo = m;
        }
        assertNotNull(flamengo);
        assertEquals("Palmeiras", text(flamengo, R.id.matchAwayTeam));
        assertEquals("Canal Esporte 1 HD", text(flamengo, R.id.matchChannel));
        flamengo.performClick();
        Intent player = opened(home, PlayerActivityTv.class);
        assertEquals("Canal Esporte 1 HD", player.getStringExtra("nome"));
    }

    @Test
    public void navBarAndSidePanelOpenEachScreen() throws Exception {
        HomeActivity home = home(flow.openHome());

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
    }
}

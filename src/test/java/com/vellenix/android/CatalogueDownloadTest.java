/*
 * Runs login and then SplashActivity against the stub server on port 18080 and checks what the
 * catalogue download leaves behind. The first test checks that Home opens with reload_db and reads
 * back, through CatalogRepository, the counts and sample titles of the live channels, movies and
 * series. Other tests cover an account whose API lists are empty and must be filled from the M3U
 * playlist, and a server gone between login and splash, which sends LoginActivity a load error.
 * They also cover a build started under an older server generation, which stops itself. AppFlow
 * delivers the services that Robolectric only records, so the download and the indexing really
 * run.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.vellenix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SplashActivity downloads the catalogue (M3UCacheService) and indexes it (M3UIndexForegroundService). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueDownloadTest {
    private StubServer stubs;
    private final AppFlow flow = new AppFlow();
    /**
     * Taken from flow so that the test and AppFlow use one Application.
     */
    private final Application app = flow.app;

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /**
     * Maps each catalogue item to its display name by type; anything that is neither a ChannelItem
     * nor a MovieItem is cast to SeriesItem, so an item of another type throws ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            out.add(item instanceof ChannelItem ? ((ChannelItem) item).getName()
                    : item instanceof MovieItem ? ((MovieItem) item).getName() : ((SeriesItem) item).getNome());
        }
        return out;
    }

    @Test
    public void loginDownloadsAndIndexesTheCatalogueThenOpensHome() throws Exception {
        // logIn returns the SplashActivity intent; startSplash moves the clock on so that the
        // M3UCacheService throttle lets this start through.
        flow.startSplash(flow.logIn("demo", "demo123"));

        // waitForActivity delivers M3UCacheService and every service started after it, so the
        // download and the indexing end before Home's intent is recorded.
        Intent next = flow.waitForActivity();

        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The false default makes a missing extra fail, so Home must be told to reload its
        // database.
        assertTrue(next.getBooleanExtra("reload_db", false));
        CatalogRepository catalog = new CatalogRepository(app);
        List<String> live = names(catalog.getLiveChannels(""));
        // The movies and series come from the random getters with a limit of 50, above the
        // catalogue size, so all 5 movies and both series come back.
        assertEquals(9, live.size());
        assertTrue(live.contains("Canal Esporte 1 HD"));
        List<String> movies = names(catalog.getRandomMovies(50));
        assertEquals(5, movies.size());
        assertTrue(movies.contains("O Farol"));
        List<String> series = names(catalog.getRandomSeries(50));
        assertEquals(2, series.size());
        assertTrue(series.contains("Rio Sombrio"));
    }

    @Test
    public void emptyApiListsFallBackToTheM3uPlaylist() throws Exception {
        // The m3u account's API lists are empty, so these names can only come from the playlist;
        // they match those the demo API gives.
        flow.startSplash(flow.logIn("m3u", "m3u123"));

        Intent next = flow.waitForActivity();

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        CatalogRepository catalog = new CatalogRepository(app);
        assertTrue(names(catalog.getLiveChannels("")).contains("Canal Esporte 1 HD"));
        assertTrue(names(catalog.getRandomMovies(50)).contains("O Farol"));
    }

    @Test
    public void unreachableServerSendsLoginTheLoadError() throws Exception {
        // Login needs the server, so it runs first; the server goes down only before
        // SplashActivity, so the download alone finds nothing.
        Intent splash = flow.logIn("demo", "demo123");
        stubs.stop();

        flow.startSplash(splash);
        Intent next = flow.waitForActivity();

        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        String error = next.getStringExtra("load_error");
        // The error reaches LoginActivity as the load_error extra of the intent that reopens it.
        assertEquals("O servidor não retornou canais, filmes ou séries", error);
    }

    @Test
    public void runOfAnOlderServerGenerationIsDropped() throws Exception {
        flow.startSplash(flow.logIn("demo", "demo123"));
        // startSplash does not step the looper, so the build that Splash started is taken off the
        // recorded services undelivered and held back as the stale run.
        Intent stale = shadowOf(app).getNextStartedService();
        // Choosing the server again in the settings (ConfigActivity) rebuilds it under the next generation.
        MultiServerManager servers = MultiServerManager.INSTANCE;
        // Passing true re-applies the selected server, which starts a new build whose
        // server_generation is the stale one plus one.
        servers.applyServer(app, servers.getSelectedServer(app), true);
        Intent newer = shadowOf(app).getNextStartedService();
        assertEquals(stale.getLongExtra("server_generation", 0) + 1, newer.getLongExtra("server_generation", 0));

        // Delivering the stale intent only now, after the newer generation exists, lets the
        // service find that it is out of date.
        Service service = flow.deliver(stale);
        // Only sleeps, without idling the main looper, waiting about 10 s at most for the service
        // to call stopSelf.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }

        assertTrue(shadowOf(service).isStoppedBySelf());
        // The newer intent was already taken above, and the dropped run starts no follow-up
        // service such as the indexing, so none is recorded.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("server_switch", app.getSharedPreferences("iptv", 0).getString("download_phase", ""));
    }
}

package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 9: SplashActivity downloads the catalogue (M3UCacheService) and indexes it (M3UIndexForegroundService). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueDownloadTest {
    private StubServer stubs;
    private final Application app = RuntimeEnvironment.getApplication();
    private static int splashRuns;
    private int startIds;
    /** One running instance per service class, as the system keeps it. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /** Logs in through LoginActivity and returns the SplashActivity intent it starts. */
    private Intent logIn(String user, String pass) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.inputUser)).setText(user);
        ((EditText) login.findViewById(R.id.inputPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        return waitForActivity();
    }

    /** Idles the main looper, delivers started services as the system would, and returns the next started activity. */
    private Intent waitForActivity() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                deliver(service);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Runs the service's onStartCommand on its one instance (created on the first start). */
    private Service deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startIds).get();
    }

    private void startSplash(Intent splash) {
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // M3UCacheService drops starts within 4 s of its last one (a static, kept across tests) by
        // SystemClock.elapsedRealtime, which Robolectric starts near 0 in each test; a device has
        // been up longer than that, so the clock moves on past every earlier start.
        ShadowSystemClock.advanceBy(Duration.ofDays(++splashRuns));
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
    }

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
        startSplash(logIn("demo", "demo123"));

        Intent next = waitForActivity();

        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reload_db", false));
        CatalogRepository catalog = new CatalogRepository(app);
        List<String> live = names(catalog.getLiveChannels(""));
        assertEquals(7, live.size());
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
        startSplash(logIn("m3u", "m3u123"));

        Intent next = waitForActivity();

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        CatalogRepository catalog = new CatalogRepository(app);
        assertTrue(names(catalog.getLiveChannels("")).contains("Canal Esporte 1 HD"));
        assertTrue(names(catalog.getRandomMovies(50)).contains("O Farol"));
    }

    @Test
    public void unreachableServerSendsLoginTheLoadError() throws Exception {
        Intent splash = logIn("demo", "demo123");
        stubs.stop();

        startSplash(splash);
        Intent next = waitForActivity();

        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        String error = next.getStringExtra("load_error");
        assertEquals("O servidor não retornou canais, filmes ou séries", error);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(error, ((TextView) login.findViewById(R.id.textStatus)).getText().toString());
    }

    @Test
    public void runOfAnOlderServerGenerationIsDropped() throws Exception {
        startSplash(logIn("demo", "demo123"));
        Intent stale = shadowOf(app).getNextStartedService();
        // Choosing the server again in the settings (ConfigActivity) rebuilds it under the next generation.
        MultiServerManager servers = MultiServerManager.INSTANCE;
        servers.applyServer(app, servers.getSelectedServer(app), true);
        Intent newer = shadowOf(app).getNextStartedService();
        assertEquals(stale.getLongExtra("server_generation", 0) + 1, newer.getLongExtra("server_generation", 0));

        Service service = deliver(stale);
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("server_switch", app.getSharedPreferences("iptv", 0).getString("download_phase", ""));
    }
}

package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the app's own flow in tests as the system would: the main looper, the services that the
 * app starts (Robolectric only records those), and the next activity the app opens.
 */
final class AppFlow {
    final Application app = RuntimeEnvironment.getApplication();
    private static int splashRuns;
    private int startIds;
    /** One running instance per service class, as the system keeps it. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Each test is a fresh install: the app's shared database helpers are statics that outlive a
     * test in the same sandbox and would carry its favourites, progress and saved user (with the
     * device MAC) over to the next test, also in other test classes. The app's background work
     * ends first: the last test's account sync and logout (one writes the saved user, the other
     * tells the panel, which the next test reads), and the image preloader's queue, which reads
     * the catalogue and which each app start adds to: a probe queued behind it tells when it is
     * done.
     */
    static void freshInstall() {
        awaitThreads("mac-panel-sync", "mac-panel-safe-logout");
        CountDownLatch preloaded = new CountDownLatch(1);
        ImagePreloader.INSTANCE.preload(RuntimeEnvironment.getApplication(), () -> {
            preloaded.countDown();
            return Collections.emptyIterator();
        }, 1);
        try {
            preloaded.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Object catalogue = CacheDatabase.getInstance();
        if (catalogue != null) ((SQLiteOpenHelper) catalogue).close();
        CacheDatabase.setInstance(null);
        Object user = UserDatabase.getInstance();
        if (user != null) ((SQLiteOpenHelper) user).close();
        UserDatabase.setInstance(null);
    }

    AppFlow() {
        freshInstall();
    }

    /**
     * Logs in through LoginActivity and returns the activity that the login opens, or null when the
     * login fails (the button is disabled while the login runs and enabled again when it fails).
     */
    Intent logIn(LoginActivity login, String user, String pass) throws InterruptedException {
        ((EditText) login.findViewById(R.id.inputUser)).setText(user);
        ((EditText) login.findViewById(R.id.inputPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 300; i++) {
            Intent next = step();
            if (next != null || login.findViewById(R.id.btnLogin).isEnabled()) {
                return next;
            }
        }
        return null;
    }

    Intent logIn(String user, String pass) throws InterruptedException {
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, pass);
    }

    /** Returns the next activity that the app opens, or null after 25 s. */
    Intent waitForActivity() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Intent next = step();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Logs in as demo, loads the catalogue through SplashActivity and returns the Home intent. */
    Intent openHome() throws InterruptedException {
        startSplash(logIn("demo", "demo123"));
        return waitForActivity();
    }

    /**
     * Builds Home from its intent and waits for the account sync that it starts in the background
     * (MacPanelClient.syncMacPanel) to end, so that the user finds the screen as that sync left it.
     */
    HomeActivity home(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        awaitThreads("mac-panel-sync");
        return home;
    }

    /** Waits, 30 s at most for each, until the app's threads of these names have ended. */
    private static void awaitThreads(String... threadNames) {
        List<String> names = Arrays.asList(threadNames);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!names.contains(thread.getName())) continue;
            try {
                thread.join(30_000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent step() throws InterruptedException {
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            deliver(service);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the service's onStartCommand on its one instance (created on the first start). */
    Service deliver(Intent intent) {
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

    /**
     * Signs in by the device MAC (saved first, as DeviceMacId reads it) on the line the panel has
     * for it, runs SplashActivity and returns the Home intent.
     */
    Intent openHomeByMac(String mac) throws InterruptedException {
        new UserDatabase(app).saveUser(mac, "", "", "", "", "", "");
        Robolectric.buildActivity(LoginActivity.class).setup();
        startSplash(waitForActivity());
        Intent home = waitForActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    void startSplash(Intent splash) {
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // M3UCacheService drops starts within 4 s of its last one (a static, kept across tests) by
        // SystemClock.elapsedRealtime, which Robolectric starts near 0 in each test; a device has
        // been up longer than that, so the clock moves on past every earlier start.
        ShadowSystemClock.advanceBy(Duration.ofDays(++splashRuns));
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
    }
}

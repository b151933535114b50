package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What a logged-in device gets from its panel: the background account sync,
 * the block screen, logout, the subscription warning, access rules, the realtime check and the
 * update check, against the panel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer stubs;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppFlow flow = new AppFlow();

    @Before
    public void startStubs() throws Exception {
        // The app's own start (before this) asks the panel for the realtime check and the access
        // rules with the previous test's device; they fail against no panel, as on a device that
        // starts offline, so they leave neither the 30 s check throttle nor a 60 s rules cache.
        settle(500);
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
        new UserDatabase(app).clearUser();
        // The rules are kept in a static; the next test's device starts without these.
        ContentAccessManager.INSTANCE.reset();
    }

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the condition holds or about 15 s have passed. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    private static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The device is given a line on the panel and logs in by its MAC up to Home. */
    private Intent homeByMac(String mac, String user, String pass) throws InterruptedException {
        stubs.panel.registerMac(mac, user, pass);
        return flow.openHomeByMac(mac);
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void blockScreenPollsThePanelAndLeavesOnceUnblocked() throws Exception {
        // A device under maintenance is sent to the block screen by the login's panel polling.
        String mac = "AA:BB:CC:00:00:32";
        stubs.panel.registerMac(mac, "demo", "demo123");
        stubs.panel.block(mac, "maintenance", "Voltamos em 10 minutos.");
        new UserDatabase(app).saveUser(mac, "", "", "", "", "", "");
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = flow.waitForActivity();
        assertEquals(BlockedActivity.class.getName(), className(next));

        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, next).setup().get();
        assertEquals("Em manutenção", ((TextView) blocked.findViewById(R.id.blockedTitle)).getText().toString());
        TextView message = blocked.findViewById(R.id.blockedMessage);
        assertEquals("Voltamos em 10 minutos.", message.getText().toString());
        // Maintenance hides the QR code and the contact button.
        assertEquals(View.GONE, blocked.findViewById(R.id.blockedQrCode).getVisibility());
        assertEquals(View.GONE, blocked.findViewById(R.id.blockedContactButton).getVisibility());

        // Retry while still blocked says so; the screen stays.
        blocked.findViewById(R.id.blockedRetryButton).performClick();
        assertTrue(waitFor(() -> message.getText().toString().endsWith("A manutenção ainda está ativa.")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The poller (every 5 s) sees the block lifted: the kept device goes on to Home.
        stubs.panel.block(mac, "", "");
        Intent after = flow.waitForActivity();
        assertEquals(HomeActivity.class.getName(), className(after));
        assertTrue(blocked.isFinishing());
        assertTrue(app.getSharedPreferences("block_screen", 0).getAll().isEmpty());
    }

    @Test
    public void logoutFromTheSidePanelClearsTheAccountAndTheCredentialsOnThePanel() throws Exception {
        String mac = "AA:BB:CC:00:00:33";
        HomeActivity home = flow.home(homeByMac(mac, "demo", "demo123"));

        settle(1000); // Home settles before the user opens the side panel
        home.findViewById(R.id.openPanelButton).performClick();
        home.findViewById(R.id.logoutButton).performClick();
        Intent next = flow.waitForActivity();

        assertEquals(LoginActivity.class.getName(), className(next));
        assertTrue(next.getBooleanExtra("logged_out", false));
        assertNull(new UserDatabase(app).loadUser());
        assertEquals("", app.getSharedPreferences("iptv", 0).getString("user", ""));
        // The panel is told in the background, with the session the device had.
        assertTrue(waitFor(() -> !((List<?>) stubs.panel.records().get("logouts")).isEmpty()));
        Map<?, ?> logout = (Map<?, ?>) ((List<?>) stubs.panel.records().get("logouts")).get(0);
        assertEquals(mac, logout.get("mac"));
        assertEquals("app_logout", logout.get("reason"));
        assertEquals(true, logout.get("cleared"));
        assertTrue(((List<?>) stubs.panel.device(mac, false).get("lines")).isEmpty());
    }

    @Test
    public void subscriptionCloseToExpiryWarnsOnTheMoviesScreen() throws Exception {
        // quase/quase123 has 2 days left.
        Intent homeIntent = homeByMac("AA:BB:CC:00:00:34", "quase", "quase123");
        HomeActivity home = flow.home(homeIntent);
        home.findViewById(R.id.navMovies).performClick();
        Intent next = flow.waitForActivity();
        assertEquals(MoviesActivity.class.getName(), className(next));

        Robolectric.buildActivity(MoviesActivity.class, next).setup();
        Dialog[] shown = new Dialog[1];
        assertTrue(waitFor(() -> (shown[0] = dialogShowing("Assinatura Próxima do Vencimento")) != null));
        Dialog warning = shown[0];
        View content = warning.getWindow().getDecorView();
        assertTrue(showsText(content, "Sua assinatura vence em 1 dia(s)."));
        assertTrue(warning.isShowing());
        // "Entendi" only closes the warning.
        clickButtonWithText(content, "Entendi");
        assertFalse(warning.isShowing());
        assertNotNull(new UserDatabase(app).loadUser());
    }

    /** The open dialog showing the text (Home may also show a panel message). */
    private static Dialog dialogShowing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && showsText(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    private static void clickButtonWithText(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickButtonWithText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void accessRulesFromThePanelHideTheSeriesTab() throws Exception {
        String mac = "AA:BB:CC:00:00:35";
        stubs.panel.setRules(mac, Map.<String, Object>of("allow_tab_series", false));
        HomeActivity home = flow.home(homeByMac(mac, "demo", "demo123"));
        // Home's menu asks for the rules; they are stored when they arrive.
        SharedPreferences iptv = app.getSharedPreferences("iptv", 0);
        assertTrue(waitFor(() -> !iptv.getBoolean("allow_series", true)));
        assertTrue(iptv.getBoolean("allow_movies", false));

        home.findViewById(R.id.navMovies).performClick();
        Intent next = flow.waitForActivity();
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, next).setup().get();
        assertEquals(View.GONE, ((View) movies.findViewById(R.id.seriesIcon).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) movies.findViewById(R.id.moviesIcon).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) movies.findViewById(R.id.liveIcon).getParent()).getVisibility());
    }

    @Test
    public void realtimeCheckAtTheAppsStartOpensTheBlockScreenForABlockedDevice() throws Exception {
        String mac = "AA:BB:CC:00:00:36";
        stubs.panel.registerMac(mac, "demo", "demo123");
        stubs.panel.block(mac, "mobile_blocked", "");
        new UserDatabase(app).saveUser(mac, "", "", "", "", "", "");

        // The app starts (TheFullApp.onCreate runs Bootstrap): realtime_check says blocked.
        app.onCreate();
        Intent next = flow.waitForActivity();

        assertEquals(BlockedActivity.class.getName(), className(next));
        assertEquals("Acesso bloqueado", app.getSharedPreferences("block_screen", 0).getString("message", ""));
        // Not maintenance: the account is wiped.
        assertNull(new UserDatabase(app).loadUser());
    }

    @Test
    public void launcherShowsTheUpdateDialogForANewerVersionOnThePanel() throws Exception {
        stubs.panel.publishUpdate("1.1", 2, false);

        Robolectric.buildActivity(InitialSplashActivity.class).setup();
        AlertDialog dialog = waitForAlert();
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Atualize o aplicativo para continuar."));
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Instalada: 1.0 (1)\nPainel: 1.1 (2)"));
        // Continuar goes on with the start: no session, so the login.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), className(flow.waitForActivity()));

        // Atualizar opens the panel's APK link and the app stays where it is.
        Robolectric.buildActivity(InitialSplashActivity.class).setup();
        waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = flow.waitForActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(stubs.baseUrl() + "/downloads/app.apk", browser.getDataString());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private AlertDialog waitForAlert() throws InterruptedException {
        Dialog[] shown = new Dialog[1];
        assertTrue(waitFor(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && shown[0].isShowing()));
        return (AlertDialog) shown[0];
    }

    @Test
    public void backgroundSyncAppliesTheServerSwitchProfileAndBrandingThenAForcedLogout() throws Exception {
        String mac = "AA:BB:CC:00:00:31";
        Intent home = homeByMac(mac, "demo", "demo123");
        SharedPreferences iptv = app.getSharedPreferences("iptv", 0);

        // The reseller moves the device to another line and fills in the client; Home syncs.
        stubs.panel.registerMac(mac, "multi", "multi123");
        stubs.panel.device(mac, false).put("nome_cliente", "Ana Souza");
        stubs.panel.device(mac, false).put("revendedor_id", 9L);
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertTrue(waitFor(() -> "Ana Souza".equals(new UserDatabase(app).loadUser().get("nome_cliente"))));
        assertEquals("multi", new UserDatabase(app).loadUser().get("username"));
        assertEquals("multi", iptv.getString("user", ""));
        assertTrue(iptv.getBoolean("force_reload_home", false));
        Intent rebuild = shadowOf(app).getNextStartedService();
        assertEquals(M3UCacheService.class.getName(), className(rebuild));
        assertEquals(iptv.getString("active_server_namespace", ""), rebuild.getStringExtra("server_namespace"));
        assertEquals(9, app.getSharedPreferences("panel_branding", 0).getInt("revendedor_id", 0));

        // The panel then drops the device's credentials: the next sync logs out.
        ((List<?>) stubs.panel.device(mac, false).get("lines")).clear();
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent next = flow.waitForActivity();
        assertEquals(LoginActivity.class.getName(), className(next));
        assertTrue(next.getBooleanExtra("logged_out", false));
        assertNull(new UserDatabase(app).loadUser());
        assertEquals("", iptv.getString("host", ""));
        assertEquals(0, app.getSharedPreferences("panel_branding", 0).getInt("revendedor_id", 0));
    }

    @Test
    public void backgroundSyncShowsTheBlockScreenWithTheContactQrCode() throws Exception {
        String mac = "AA:BB:CC:00:00:37";
        Intent home = homeByMac(mac, "demo", "demo123");
        stubs.panel.block(mac, "mobile_blocked", "");
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent next = flow.waitForActivity();
        assertEquals(BlockedActivity.class.getName(), className(next));
        // A block other than maintenance wipes the account.
        assertNull(new UserDatabase(app).loadUser());

        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, next).setup().get();
        assertEquals("Acesso bloqueado pelo painel.", ((TextView) blocked.findViewById(R.id.blockedMessage)).getText().toString());
        android.widget.ImageView qr = blocked.findViewById(R.id.blockedQrCode);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());
        blocked.findViewById(R.id.blockedContactButton).performClick();
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("https://wa.me/5511900000000", contact.getDataString());
    }
}

/*
 * Robolectric tests that drive LoginActivity through sign-in by a saved MAC, a free trial, a
 * pairing code and the support button, against a StubServer on a fixed local port whose panel the
 * tests also control. Each test calls AppFlow.freshInstall, starts the server, saves a MAC with
 * UserDatabase and builds the activity. It then advances the main looper with waitFor or settle
 * until a status text, dialog or started activity appears. The assertions read the launched
 * Intent, the "iptv" and "block_screen" SharedPreferences, the saved user and the records the stub
 * panel keeps per MAC.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in from LoginActivity by the device MAC, a free trial, a pairing code,
 * and the support button, against the panel and IPTV stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Recreated for every test; its panel field is used to register MACs, block them, claim
     * pairing codes and read back device records.
     */
    private StubServer stubs;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStubs() throws Exception {
        AppFlow.freshInstall();
        // Every test binds the same port 18080, so stopStubs has to stop this server before the
        // next test starts another one.
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
        // The app starts the next test's block check with the MAC saved here (UserDatabase keeps
        // its helper in a static), so the saved MAC is removed the way a logout does.
        new UserDatabase(app).clearUser();
    }

    /** DeviceMacId reads the MAC saved with the user first (the interfaces differ per machine). */
    private LoginActivity openLoginWithMac(String mac) {
        // Only the MAC is set; the other six fields are empty strings. setup() takes the activity
        // through create, start, resume and visible before returning it.
        new UserDatabase(app).saveUser(mac, "", "", "", "", "", "");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.textStatus)).getText().toString();
    }

    /** Runs the main looper until the condition holds or about 15 s have passed. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 150 rounds of a 100 ms real sleep followed by 100 ms of looper time, about 15
        // s in total. The sleep gives threads outside the looper time to progress, such as the
        // app's HTTP calls to the stub. idleMainLooper then runs the callbacks posted or due in
        // that window. The last check after the loop lets a condition met in the final round still
        // pass.
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    private static void settle(long ms) throws InterruptedException {
        // Unlike waitFor this ignores any condition and always runs the full time; settle(1500)
        // runs 15 rounds of 100 ms.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private Intent nextActivity() throws InterruptedException {
        // The one-element array lets the lambda store the intent it sees. getNextStartedActivity
        // hands each started intent out only once, so the value has to be kept at the moment it is
        // non-null. The method returns null if nothing starts within about 15 s.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Depth-first walk of the view tree that matches the whole text of a TextView exactly, not a
     * substring.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /**
     * The panel first has no credentials for this MAC, so the app shows the waiting status and
     * starts nothing. Once registerMac supplies user and password, a later poll fills the user
     * field, stores the stub's base URL and the user in the "iptv" preferences and opens
     * SplashActivity.
     */
    @Test
    public void macWaitsOnThePanelUntilItGetsCredentialsThenLogsIn() throws Exception {
        String mac = "AA:BB:CC:00:00:21";
        LoginActivity login = openLoginWithMac(mac);

        assertTrue(waitFor(() -> status(login).startsWith("Aguardando DNS, usuário e senha no painel...")));
        assertNull(shadowOf(app).getNextStartedActivity());

        stubs.panel.registerMac(mac, "demo", "demo123");
        Intent next = nextActivity();

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", ((EditText) login.findViewById(R.id.inputUser)).getText().toString());
        SharedPreferences iptv = app.getSharedPreferences("iptv", 0);
        assertEquals(stubs.baseUrl(), iptv.getString("host", ""));
        assertEquals("demo", iptv.getString("user", ""));
        assertEquals(mac, new UserDatabase(app).loadUser().get("mac"));
    }

    @Test
    public void blockedMacsStayOnLoginWhenExpiredAndOpenTheBlockScreenForMaintenance() throws Exception {
        // The assertions expect the stub panel to report :03 as expired and :04 as under
        // maintenance.
        LoginActivity expired = openLoginWithMac("AA:BB:CC:00:00:03");
        assertTrue(waitFor(() -> status(expired).equals("Conta vencida. Fale com seu revendedor.")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The second activity is built while the first still exists; only the intent it starts is
        // checked.
        openLoginWithMac("AA:BB:CC:00:00:04");
        Intent next = nextActivity();

        assertEquals(BlockedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sistema em manutenção. Volte em alguns minutos.",
                app.getSharedPreferences("block_screen", 0).getString("message", ""));
        // Maintenance keeps the saved device, so it is still known once the block lifts.
        assertEquals("AA:BB:CC:00:00:04", new UserDatabase(app).loadUser().get("mac"));
    }

    @Test
    public void freeTrialFillsTheNewCredentialsAndLogsIn() throws Exception {
        String mac = "AA:BB:CC:00:00:22";
        LoginActivity login = openLoginWithMac(mac);

        login.findViewById(R.id.btnTestarGratis).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Clicking with both fields empty must show the toast and leave the form open; the second
        // click, after filling them, is the one that creates the trial.
        form.findViewById(R.id.btnGenerate).performClick();
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.inputName)).setText("Maria");
        ((EditText) form.findViewById(R.id.inputWhatsApp)).setText("(11) 91234-5678");
        form.findViewById(R.id.btnGenerate).performClick();
        Intent next = nextActivity();

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        String user = ((EditText) login.findViewById(R.id.inputUser)).getText().toString();
        // The user name is passed as the failure message so a wrong value is printed.
        assertTrue(user, user.startsWith("teste"));
        assertEquals(user, app.getSharedPreferences("iptv", 0).getString("user", ""));
        assertEquals(((EditText) login.findViewById(R.id.inputPass)).getText().toString(),
                app.getSharedPreferences("iptv", 0).getString("pass", ""));
        Map<String, Object> device = stubs.panel.device(mac, false);
        assertEquals(true, device.get("trial_used"));
        assertEquals("Maria", device.get("nome_cliente"));
        // The panel stores the WhatsApp number as digits only: "(11) 91234-5678" becomes
        // "11912345678".
        assertEquals("11912345678", device.get("whatsapp"));
    }

    @Test
    public void pairingCodeClaimedByTheResellerLogsIn() throws Exception {
        String mac = "AA:BB:CC:00:00:23";
        LoginActivity login = openLoginWithMac(mac);

        login.findViewById(R.id.btnPairing).performClick();
        // The dialog opens at once, but the code comes from the panel asynchronously, so the wait
        // covers both before codeFor is read.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && stubs.panel.codeFor(mac) != null));
        String code = stubs.panel.codeFor(mac);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), code));

        // Claimed just after a panel poll, the code's own poll (every 3 s) sees it before the next
        // panel poll (4 s) logs in.
        String before = status(login);
        assertTrue(waitFor(() -> !status(login).equals(before)));
        // claimPairing returns non-null when the panel accepted the claim with these credentials.
        assertNotNull(stubs.panel.claimPairing(code, "demo", "demo123"));
        Intent next = nextActivity();

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // A successful login also dismisses the pairing dialog.
        assertFalse(dialog.isShowing());
        assertEquals("demo", app.getSharedPreferences("iptv", 0).getString("user", ""));
    }

    @Test
    public void supportOpensTheClientsContactOrElseThePanelsSupport() throws Exception {
        // :01 has a contact; blocked as inactive it stays on the login screen.
        stubs.panel.block("AA:BB:CC:00:00:01", "inactive", "");
        LoginActivity blocked = openLoginWithMac("AA:BB:CC:00:00:01");
        assertTrue(waitFor(() -> status(blocked).equals("Acesso bloqueado no painel.")));
        settle(1500); // the first lookup, run next to the polling, hands over the contact
        // The chat link is wa.me followed by the contact's digits, taken from the client's lookup.
        blocked.findViewById(R.id.btnWhatsApp).performClick();
        Intent chat = nextActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/5511988887777", chat.getDataString());

        // A MAC still waiting on the panel has no contact: the panel's support answer is used.
        LoginActivity waiting = openLoginWithMac("AA:BB:CC:00:00:24");
        assertTrue(waitFor(() -> status(waiting).startsWith("Aguardando DNS, usuário e senha no painel...")));
        settle(1500);
        waiting.findViewById(R.id.btnWhatsApp).performClick();
        Intent support = nextActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The panel's support number is the last path segment; the text parameter carries the help
        // message ending with the device MAC.
        assertEquals("5511900000000", support.getData().getLastPathSegment());
        assertEquals("Olá! Preciso de ajuda com o aplicativo. MAC: AA:BB:CC:00:00:24", support.getData().getQueryParameter("text"));
    }
}

/*
 * Checks the username and password login against the stub server. A correct login stores the host
 * and user, opens the splash loader and then Home, which keeps the session. A wrong password
 * leaves the login screen showing an error. Every test starts from AppFlow.freshInstall and a
 * fresh stub server on port 18080.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Log in with username and password against the panel and IPTV stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer stubs;

    @Before
    public void startStubs() throws Exception {
        // Runs before the stubs start, so each test begins from the same app state.
        AppFlow.freshInstall();
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    @Test
    public void rightPasswordOpensTheCatalogueLoaderAndStaysSignedInOnHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppFlow flow = new AppFlow();

        // logIn returns the intent the login screen started, or null when it started none.
        Intent next = flow.logIn(login, "demo", "demo123");

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Mode 0 opens the preferences file as private to the app.
        SharedPreferences iptv = RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0);
        // The stored host is the stub server's base URL, so later requests go to it.
        assertEquals(stubs.baseUrl(), iptv.getString("host", ""));
        assertEquals("demo", iptv.getString("user", ""));

        // The panel has no line for this device's MAC: Home's background sync looks it up and
        // keeps the login.
        assertFalse(((String) new UserDatabase(flow.app).loadUser().get("mac")).isEmpty());
        flow.startSplash(next);
        Intent home = flow.waitForActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        flow.home(home);
        // Runs Home's pending main-thread work, including the sync's result; no activity started
        // afterwards means Home did not send the user away.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(flow.app).getNextStartedActivity());
        assertEquals("demo", new UserDatabase(flow.app).loadUser().get("username"));
        // The panel recorded no logout, so the lookup that found no line for the MAC kept the user
        // signed in.
        assertTrue(((List<?>) stubs.panel.records().get("logouts")).isEmpty());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithTheError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = new AppFlow().logIn(login, "demo", "wrong");

        // A failed login starts no activity, so the user stays on the login screen.
        assertNull(next);
        assertEquals("Usuário, senha ou DNS inválido.", ((TextView) login.findViewById(R.id.textStatus)).getText().toString());
    }
}

package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.vellenix.stubs.StubServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: log in with username and password against the panel and IPTV stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer stubs;

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    private static Intent logIn(LoginActivity login, String user, String pass) throws InterruptedException {
        ((EditText) login.findViewById(R.id.inputUser)).setText(user);
        ((EditText) login.findViewById(R.id.inputPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            // The button is disabled while the login runs and enabled again when it fails.
            if (next != null || login.findViewById(R.id.btnLogin).isEnabled()) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void rightPasswordOpensTheCatalogueLoader() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = logIn(login, "demo", "demo123");

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences iptv = RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0);
        assertEquals(stubs.baseUrl(), iptv.getString("host", ""));
        assertEquals("demo", iptv.getString("user", ""));
    }

    @Test
    public void wrongPasswordStaysOnLoginWithTheError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = logIn(login, "demo", "wrong");

        assertNull(next);
        assertEquals("Usuário, senha ou DNS inválido.", ((TextView) login.findViewById(R.id.textStatus)).getText().toString());
    }
}

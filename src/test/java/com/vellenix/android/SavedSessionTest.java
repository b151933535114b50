package com.vellenix.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.vellenix.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher with a saved session and catalogue. The integrity check passes, the
 * licence stand-in refuses to give a purchase key, and the code then goes on with the local
 * session, to Home.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedSessionTest {
    private StubServer stubs;

    @Before
    public void startStubs() throws Exception {
        stubs = StubServer.start(18080);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    @Test
    public void launcherWithASavedSessionOpensHome() throws Exception {
        AppFlow flow = new AppFlow();
        assertEquals(HomeActivity.class.getName(), flow.openHome().getComponent().getClassName());

        Robolectric.buildActivity(InitialSplashActivity.class).setup();
        Intent next = flow.waitForActivity();

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}

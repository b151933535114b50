/*
 * Checks only that building the launcher activity through its full lifecycle runs under the app's
 * own Application class and inflates a layout that holds both the splash logo and the loading
 * spinner.
 */
package com.vellenix.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsTheSplashUnderTheApp() {
        InitialSplashActivity activity = Robolectric.buildActivity(InitialSplashActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TheFullApp);
        assertNotNull(activity.findViewById(R.id.splashLogo));
        assertNotNull(activity.findViewById(R.id.loadingSpinner));
    }
}

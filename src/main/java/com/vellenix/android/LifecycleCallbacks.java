/*
 * Registered in TheFullApp.onCreate, so it runs for every activity of the app. It applies
 * fullscreen mode and then disables focus whenever an activity is created, started or resumed.
 * Repeating both calls on start and resume applies them again each time an activity returns to the
 * foreground. The pause, stop, save-state and destroy callbacks do nothing.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Package-private, so only classes in this package can create it.
     */
    LifecycleCallbacks() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        FullscreenHelper.INSTANCE.applyForActivity(activity);
        FocusDisabler.INSTANCE.disableActivityFocus(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FullscreenHelper.INSTANCE.applyForActivity(activity);
        FocusDisabler.INSTANCE.disableActivityFocus(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FullscreenHelper.INSTANCE.applyForActivity(activity);
        FocusDisabler.INSTANCE.disableActivityFocus(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

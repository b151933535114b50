/*
 * Application entry point: it registers LifecycleCallbacks for every activity, then runs four
 * setup steps in order. Each step has its own try, so a Throwable from one is discarded and the
 * later steps still run.
 */
package com.vellenix.android;

import android.app.Application;

import com.google.android.gms.cast.framework.CastContext;

public final class TheFullApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        try {
            PanelApi.initialize(this);
        } catch (Throwable ignored) {
        }

        try {
            SportsApiConfig.clearInvalidApiUrl(this, false);
        } catch (Throwable ignored) {
        }

        try {
            CastContext.getSharedInstance(this);
        } catch (Throwable ignored) {
        }

        try {
            Bootstrap.INSTANCE.start(this);
        } catch (Throwable ignored) {
        }
    }
}

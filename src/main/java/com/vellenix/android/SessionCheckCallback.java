/*
 * Callback handed to the update check. When invoked, it runs the activity's private session check
 * through the static bridge on InitialSplashActivity and returns Unit.
 */
package com.vellenix.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SessionCheckCallback extends Lambda implements Function0 {
    final InitialSplashActivity activity;

    SessionCheckCallback(InitialSplashActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        InitialSplashActivity.access$checkSession(this.activity);
    }
}

/*
 * Does the remote half of a palette refresh on the worker thread that AccentTheme.refreshPalette
 * starts. invoke runs fetchAndApply, which does nothing in manual theme mode. Otherwise it
 * fetches, saves and then posts the reapply to the main looper.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Lambda;

final class ThemeRefresher extends Lambda implements Function0 {
    /**
     * Held for the whole fetch and until the posted apply runs.
     */
    final Activity activity;

    ThemeRefresher(Activity activity) {
        super(0);
        this.activity = activity;
    }

    private static final void applyPalette(Activity activity, AccentTheme.Palette palette) {
        AccentTheme.applyPaletteStatic(AccentTheme.INSTANCE, activity, palette);
    }

    @Override
    public Object invoke() {
        fetchAndApply();
        return kotlin.Unit.INSTANCE;
    }

    public final void fetchAndApply() {
        // A theme picked by hand in the settings outranks the panel's, as in ThemeStore.resolveTheme.
        if (ThemeStore.instance.getThemeMode(activity) == ThemeStore.ThemeMode.MANUAL) return;
        AccentTheme accentTheme = AccentTheme.INSTANCE;
        AccentTheme.Palette fetchRemotePalette = AccentTheme.fetchPaletteStatic(accentTheme);
        // A failed fetch leaves the cached and stored palette unchanged.
        if (fetchRemotePalette == null) {
            return;
        }
        AccentTheme.savePaletteStatic(accentTheme, activity, fetchRemotePalette);
        // Views may only be touched on the main thread
        new Handler(Looper.getMainLooper()).post(() -> applyPalette(activity, fetchRemotePalette));
    }
}

/*
 * Switches an activity window between an immersive state with hidden transparent system bars and a
 * normal state with visible black bars. applyForActivity chooses the state from the activity's
 * simple class name and the "fullscreen" flag in the "player" preferences. hideSystemBars sets
 * legacy window flags and, on newer API levels, display cutout mode and the insets controller;
 * showSystemBars undoes the flags and colours. Both return early on a null window and swallow any
 * Throwable from window calls.
 */
package com.vellenix.android;

import kotlin.collections.SetsKt;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.Set;


public final class FullscreenHelper {
    public static final FullscreenHelper INSTANCE = new FullscreenHelper();
    /**
     * Compared with getSimpleName, so only activities whose simple class name is exactly one of
     * these count as players.
     */
    private static final Set<String> playerActivityNames = SetsKt.setOf(new String[]{"PlayerActivity", "PlayerActivityTv", "SeriesPlayerActivity"});

    private FullscreenHelper() {
    }

    /**
     * Apply the correct bar state for the given activity:
     * - Player activities, unless the "fullscreen" setting is off → hidden, transparent bars
     * - All others → visible, black bars
     */
    public final void applyForActivity(Activity activity) {
        // "fullscreen" defaults to true when unset, so player screens start with hidden bars.
        if (playerActivityNames.contains(activity.getClass().getSimpleName()) && activity.getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("fullscreen", true)) {
            hideSystemBars(activity.getWindow());
        } else {
            showSystemBars(activity.getWindow());
        }
    }

    public final void hideSystemBars(Window window) {
        if (window == null) {
            return;
        }
        try {
            // showSystemBars does not clear FLAG_KEEP_SCREEN_ON, so it stays set after switching
            // back.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Immersive sticky, layout behind and hide both status and navigation bars
            window.getDecorView().setSystemUiVisibility(5894);
            int sdk = Build.VERSION.SDK_INT;
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // API 28 and up lets content extend into the short-edge display cutout.
            if (sdk >= 28) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
            if (sdk >= 30) {
                // API 30 and up draws behind the bars, hides them through the insets controller,
                // and lets a swipe show them briefly.
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Throwable e) {
        }
    }

    private final void showSystemBars(Window window) {
        if (window == null) {
            return;
        }
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Resetting visibility to 0 drops the immersive and layout flags set in
            // hideSystemBars.
            window.getDecorView().setSystemUiVisibility(0);
            int sdk = Build.VERSION.SDK_INT;
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            if (sdk >= 30) {
                window.setDecorFitsSystemWindows(true);
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
            window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        } catch (Throwable e) {
        }
    }

    public final void hideActivityBars(Activity activity) {
        hideSystemBars(activity.getWindow());
    }
}

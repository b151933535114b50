/*
 * Shows a full-screen lock screen with two centered messages on black, built in code without a
 * layout resource. onCreate sets the window flags and immersive UI, then fills a vertical
 * LinearLayout with a bold title and a gray explanation. The back key is consumed both in
 * dispatchKeyEvent and by an empty onBackPressed, so back navigation cannot leave the screen.
 */
package com.vellenix.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RetroIntegrityLockActivity extends Activity {
    /**
     * The cast truncates rather than rounds: 28 dp at density 2.625 gives 73.5, which becomes 73
     * px.
     */
    private static final int dpToPx(float density, int dp) {
        return (int) (dp * density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, and
        // KEEP_SCREEN_ON stops the display from sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides the status and navigation bars in sticky immersive mode, so a swipe only shows
        // them briefly; the LAYOUT flags keep the content laid out full-screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(dpToPx(density, 28), dpToPx(density, 28), dpToPx(density, 28), dpToPx(density, 28));
        linearLayout.setBackgroundColor(Color.BLACK);
        TextView textView = new TextView(this);
        textView.setText("APLICATIVO BLOQUEADO");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(25f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(this);
        textView2.setText("A configuração protegida do servidor foi alterada. Instale uma versão oficial do aplicativo.");
        textView2.setTextColor(Color.rgb(184, 194, 209));
        textView2.setTextSize(15f);
        textView2.setGravity(Gravity.CENTER);
        textView2.setPadding(0, dpToPx(density, 14), 0, 0);
        linearLayout.addView(textView2);
        // The whole screen is this one view tree, padded by 28 dp on every side.
        setContentView(linearLayout);
    }

    // The back key is swallowed so the lock screen cannot be left.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (event.getKeyCode() == KeyEvent.KEYCODE_BACK) || super.dispatchKeyEvent(event);
    }

    /**
     * The empty body also swallows back navigation that arrives through this callback rather than
     * as a key event.
     */
    @Override
    public void onBackPressed() {
    }
}

/*
 * Lets the user pick a Cast device and, once a session starts or resumes, casts the media
 * described by the launching intent's extras and closes. onCreate inflates the layout, applies the
 * accent theme and obtains the shared CastContext, closing with a toast when that fails. It then
 * registers sessionListener, sets up the route button, shows a one-time tutorial and clicks the
 * button after 600 ms to open the chooser. onDestroy unregisters the listener and clears handler
 * posts; tapping the panel just closes the screen.
 */
package com.vellenix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

public final class CastConnectActivity extends FragmentActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CastContext castContext;
    private MediaRouteButton mediaRouteButton;

    /**
     * Built in the constructor, registered in onCreate and removed in onDestroy with the same
     * CastSession class.
     */
    private final SessionManagerListener<CastSession> sessionListener;

    /**
     * Colors the label with the accent, gives the panel a translucent rounded background and
     * outlines the route button. Any exception is ignored so theming never stops the screen. It
     * must run after mediaRouteButton is assigned, or the button is skipped.
     */
    private final void applyTheme() {
        try {
            AccentTheme theme = AccentTheme.INSTANCE;
            int accent = theme.accentColor(this);
            TextView label = (TextView)this.findViewById(ViewIds.castLabel);
            if (label != null) {
                label.setTextColor(accent);
            }

            View panel = this.findViewById(ViewIds.castPanel);
            if (panel != null) {
                panel.setBackground(theme.makeRoundedDrawable(this, Color.parseColor("#22FFFFFF"), Color.argb(72, 255, 255, 255), 14, 1));
            }

            MediaRouteButton route = this.mediaRouteButton;
            if (route != null) {
                route.setBackground(theme.makeRoundedDrawable(this, 0, accent, 999, 2));
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Casting needs a non-blank cast_url. The title defaults to a fixed name when blank, subtitle
     * and poster default to "", and cast_live defaults to false. Failures inside castMedia are
     * ignored, and the session callbacks close the screen anyway.
     */
    private final void startCasting() {
        String url = null;
        Intent urlIntent = this.getIntent();
        if (urlIntent != null) {
            url = urlIntent.getStringExtra("cast_url");
        }

        if (url == null) {
            url = "";
        }

        // e.g. a missing cast_url becomes "" and nothing is cast.
        if (kotlin.text.StringsKt.isBlank(url)) {
            return;
        }

        String title = null;
        Intent titleIntent = this.getIntent();
        if (titleIntent != null) {
            title = titleIntent.getStringExtra("cast_title");
        }

        if (title == null) {
            title = "";
        }

        if (kotlin.text.StringsKt.isBlank(title)) {
            title = "NOVASTREAM";
        }

        String subtitle = null;
        Intent subtitleIntent = this.getIntent();
        if (subtitleIntent != null) {
            subtitle = subtitleIntent.getStringExtra("cast_subtitle");
        }

        if (subtitle == null) {
            subtitle = "";
        }

        String poster = null;
        Intent posterIntent = this.getIntent();
        if (posterIntent != null) {
            poster = posterIntent.getStringExtra("cast_poster");
        }

        if (poster == null) {
            poster = "";
        }

        boolean live = false;
        Intent liveIntent = this.getIntent();
        if (liveIntent != null) {
            live = liveIntent.getBooleanExtra("cast_live", false);
        }

        try {
            CastHelper.INSTANCE.castMedia(this, title, subtitle, url, poster, live);
        } catch (Throwable e) {
        }
    }

    /**
     * Only a visible view fades; after 160 ms it becomes GONE, so later triggers on the same view
     * do nothing.
     */
    private final void fadeOutView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0.0F).setDuration(160L).withEndAction(() -> hideView(view)).start();
        }

    }

    private static final void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Shown at most once: connect_seen is saved before display, so even a quick exit keeps it from
     * reappearing. It is dismissed by tapping it, tapping the label, or after 4.2 seconds.
     */
    private final void showConnectTutorial() {
        final View tutorial = this.findViewById(ViewIds.castTutorial);
        if (tutorial != null) {
            SharedPreferences prefs = this.getSharedPreferences("cast_tutorial_home", MODE_PRIVATE);
            if (!prefs.getBoolean("connect_seen", false)) {
                prefs.edit().putBoolean("connect_seen", true).apply();
                tutorial.setVisibility(View.VISIBLE);
                tutorial.setAlpha(0.0F);
                tutorial.animate().alpha(1.0F).setDuration(180L).start();
                tutorial.setOnClickListener((view) -> dismissTutorialOnClick(this, tutorial, view));
                View targetLabel = this.findViewById(ViewIds.castLabel);
                if (targetLabel != null) {
                    targetLabel.setOnClickListener((view) -> dismissTutorialOnLabelClick(this, tutorial, view));
                }

                // Posted on handler so onDestroy's removeCallbacksAndMessages cancels it.
                this.handler.postDelayed(() -> dismissTutorialAfterDelay(this, tutorial), 4200L);
            }
        }

    }

    private static final void dismissTutorialOnClick(CastConnectActivity activity, View tutorial, View v) {
        activity.fadeOutView(tutorial);
    }

    private static final void dismissTutorialOnLabelClick(CastConnectActivity activity, View tutorial, View v) {
        activity.fadeOutView(tutorial);
    }

    private static final void dismissTutorialAfterDelay(CastConnectActivity activity, View tutorial) {
        activity.fadeOutView(tutorial);
    }

    private static final void onPanelClicked(CastConnectActivity activity, View v) {
        activity.finish();
    }

    /**
     * Simulates a tap on the route button to open the device chooser; failures are ignored.
     */
    private static final void openRouteChooser(MediaRouteButton route) {
        try {
            route.performClick();
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the layout cannot be inflated the screen closes before anything else is set up.
            this.setContentView(StringResIds.activityCastConnect);
        } catch (Throwable e) {
            this.finish();
            return;
        }

        View panel = this.findViewById(ViewIds.castPanel);
        if (panel != null) {
            // Tapping the panel closes the screen without casting.
            panel.setOnClickListener((view) -> onPanelClicked(this, view));
        }

        this.mediaRouteButton = (MediaRouteButton)this.findViewById(ViewIds.mediaRouteButton);
        this.applyTheme();

        CastContext sharedInstance;
        try {
            // getSharedInstance throws where Cast is unavailable; the screen then closes with a
            // long toast.
            sharedInstance = CastContext.getSharedInstance(this.getApplicationContext());
        } catch (Throwable e) {
            Toast.makeText(this, "Chromecast não suportado neste dispositivo", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        this.castContext = sharedInstance;

        if (sharedInstance != null) {
            try {
                SessionManager sessionManager = sharedInstance.getSessionManager();
                if (sessionManager != null) {
                    // Only CastSession events reach the listener, which triggers casting on start
                    // or resume.
                    sessionManager.addSessionManagerListener(this.sessionListener, CastSession.class);
                }
            } catch (Throwable e) {
            }
        }

        try {
            // The tutorial and the automatic chooser depend on the route button being present in
            // the layout.
            MediaRouteButton route = this.mediaRouteButton;
            if (route != null) {
                route.setVisibility(View.VISIBLE);
                CastButtonFactory.setUpMediaRouteButton(this, route);
                this.showConnectTutorial();
                // Opens the device chooser automatically
                route.postDelayed(() -> openRouteChooser(route), 600L);
            }
        } catch (Throwable e) {
            // Any failure during button setup closes the screen after a long toast.
            Toast.makeText(this, "Erro ao iniciar Chromecast", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // castContext stays null when onCreate returned early, so nothing is unregistered
            // then.
            CastContext context = this.castContext;
            if (context != null) {
                SessionManager sessionManager = context.getSessionManager();
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(this.sessionListener, CastSession.class);
                }
            }
        } catch (Throwable e) {
        }

        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public CastConnectActivity() {
        this.sessionListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                // Casting starts as soon as a new session begins; the screen then closes.
                Toast.makeText(CastConnectActivity.this, "TV conectada", Toast.LENGTH_SHORT).show();
                CastConnectActivity.this.startCasting();
                CastConnectActivity.this.finish();
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                // The screen stays open after a failed connection so the user can pick a device
                // again.
                Toast.makeText(CastConnectActivity.this, "Não foi possível conectar na TV", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                // A resumed session is handled like a new one.
                Toast.makeText(CastConnectActivity.this, "TV conectada", Toast.LENGTH_SHORT).show();
                CastConnectActivity.this.startCasting();
                CastConnectActivity.this.finish();
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }
        };
    }
}

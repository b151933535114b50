/*
 * Startup screen that sends the user to HomeActivity or LoginActivity, starting and watching the
 * catalog download in between. onCreate initializes PanelApi and builds the views. pollProgress
 * then checks guest mode, the stored credentials and the cache state. If the cache is not usable,
 * it starts M3UCacheService and posts a runnable that reads the download keys in the "iptv"
 * preferences every 350 ms. The runnable updates the bar and text, restarts stalled downloads, and
 * leaves the screen on error or completion. Those preferences are the only channel to the
 * download, and onDestroy removes the pending runnable.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class SplashActivity extends Activity {
    /**
     * An empty message forces a random pick on the first tick.
     */
    private String currentMessage = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The status text shows one of these messages, picked at random and replaced every 8 ticks.
     */
    private final List messages = CollectionsKt.listOf("Só um instante… preparando...", "Conectando com nossos servidores…", "Carregando seu catálogo premium…", "Otimizando a experiência na sua TV…", "Aplicando os últimos ajustes…", "Quase lá… finalizando...");
    private int messageTick;
    /**
     * Highest percent shown so far.
     */
    private int progressFloor;
    /**
     * Kept so onDestroy can remove the pending tick.
     */
    private Runnable progressRunnable;

    private final void goHome() {
        // runOnUiThread lets goHome be called from any thread.
        runOnUiThread(() -> goHome$lambda$5(this));
    }

    private static final void goHome$lambda$5(SplashActivity splashActivity) {
        splashActivity.openHome();
    }

    private final void markForceReload() {
        // Set before every goHome call made in pollProgress and its runnable.
        getSharedPreferences("iptv", 0).edit().putBoolean("force_reload_home", true).apply();
    }

    private final void openHome() {
        // The next activity is started with reload_db set, and this activity then finishes so the
        // splash leaves the back stack.
        Intent putExtra = new Intent(this, (Class<?>) HomeActivity.class).addFlags(335544320).putExtra("reload_db", true);
        startActivity(putExtra);
        finish();
    }

    private final void openLogin(String error) {
        Intent addFlags = new Intent(this, (Class<?>) LoginActivity.class).addFlags(335544320);
        // "load_error" is added only when there is an error, so a redirect caused by missing
        // credentials carries no error.
        if (!StringsKt.isBlank(error)) {
            addFlags.putExtra("load_error", error);
        }
        startActivity(addFlags);
        finish();
    }

    private final void openLoginAsync(String error) {
        runOnUiThread(() -> openLoginAsync$lambda$4(this, error));
    }

    private static final void openLoginAsync$lambda$4(SplashActivity splashActivity, String error) {
        splashActivity.openLogin(error);
    }

    private final void pollProgress(final TextView textView, final ProgressBar progressBar) {
        final SharedPreferences sharedPreferences = getSharedPreferences("iptv", 0);
        // Guest mode skips the credential and cache checks completely.
        if (GuestAccess.isGuestMode(this)) {
            textView.setText("Abrindo modo grátis...");
            progressBar.setProgress(100);
            markForceReload();
            goHome();
            return;
        }
        String storedHost = sharedPreferences.getString("host", "");
        final String host = StringsKt.trim(storedHost == null ? "" : storedHost).toString();
        String storedUser = sharedPreferences.getString("user", "");
        final String user = StringsKt.trim(storedUser == null ? "" : storedUser).toString();
        String storedPass = sharedPreferences.getString("pass", "");
        final String pass = StringsKt.trim(storedPass == null ? "" : storedPass).toString();
        // Any credential that is blank after trimming sends the user to login without an error.
        if (StringsKt.isBlank(host) || StringsKt.isBlank(user) || StringsKt.isBlank(pass)) {
            openLoginAsync("");
            return;
        }
        final boolean cacheReady = sharedPreferences.getBoolean("cache_pronto", false);
        final CatalogFingerprint catalogCacheChecker = CatalogFingerprint.INSTANCE;
        boolean cacheFresh = catalogCacheChecker.isCacheFresh(this, host, user, pass, true);
        // The cache counts as usable when the ready flag is backed by real content, or when the
        // fingerprint is fresh. The state keys are then rewritten as a finished download so that
        // later readers see a consistent "done" state.
        if ((cacheReady && catalogCacheChecker.hasCachedContent(this)) || cacheFresh) {
            sharedPreferences.edit().putBoolean("cache_pronto", true).putBoolean("arquivos_prontos", true).putBoolean("download_running", false).putString("download_phase", "done").putInt("download_percent", 100).putString("download_error", "").apply();
            markForceReload();
            goHome();
            return;
        }
        // The ready flag is set but the cache is not usable, so the flags are reset. Without this,
        // startCacheDownload would return at its cacheReady check and nothing would download.
        if (cacheReady) {
            sharedPreferences.edit().putBoolean("cache_pronto", false).putBoolean("arquivos_prontos", false).putString("download_phase", "waiting_splash").putInt("download_percent", 0).apply();
        }
        startCacheDownload();
        final Runnable runnable = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SplashActivity splashActivity = SplashActivity.this;
                splashActivity.messageTick = splashActivity.messageTick + 1;
                // The message changes when messageTick reaches 8, which at 350 ms per tick is
                // about every 2.8 s.
                if (splashActivity.currentMessage.length() == 0 || splashActivity.messageTick >= 8) {
                    splashActivity.currentMessage = (String) CollectionsKt.random(splashActivity.messages, Random.Default);
                    splashActivity.messageTick = 0;
                }
                boolean downloadRunning = sharedPreferences.getBoolean("download_running", false);
                String phase = sharedPreferences.getString("download_phase", "");
                if (phase == null) {
                    phase = "";
                }
                String error = sharedPreferences.getString("download_error", "");
                if (error == null) {
                    error = "";
                }
                // Stored percent values outside 0 to 100 are clamped first.
                int percent = RangesKt.coerceIn(sharedPreferences.getInt("download_percent", 0), 0, 100);
                boolean cacheDone = sharedPreferences.getBoolean("cache_pronto", false);
                // Never let the bar move backwards.
                int floor = splashActivity.progressFloor;
                if (percent < floor) {
                    percent = floor;
                }
                splashActivity.progressFloor = percent;
                progressBar.setProgress(percent);
                String phaseLabel;
                // An unknown or empty phase is shown as "processando".
                switch (phase) {
                    case "done":
                        phaseLabel = "finalizando";
                        break;
                    case "download_live":
                        phaseLabel = "baixando tv";
                        break;
                    case "index":
                        phaseLabel = "preparando banco";
                        break;
                    case "waiting_splash":
                        phaseLabel = "iniciando carregamento";
                        break;
                    case "download_series":
                        phaseLabel = "baixando séries";
                        break;
                    case "index_movies":
                        phaseLabel = "indexando filmes";
                        break;
                    case "index_series":
                        phaseLabel = "indexando séries";
                        break;
                    case "index_live":
                        phaseLabel = "indexando tv";
                        break;
                    case "download_vod":
                        phaseLabel = "baixando filmes";
                        break;
                    default:
                        phaseLabel = "processando";
                        break;
                }
                // A non-blank error replaces the whole progress text.
                textView.setText(!StringsKt.isBlank(error) ? "Erro!\n" + error : "Carregando " + progressBar.getProgress() + "%\n" + splashActivity.currentMessage + '\n' + phaseLabel);
                if (!StringsKt.isBlank(error)) {
                    splashActivity.handler.removeCallbacks(this);
                    splashActivity.openLoginAsync(error);
                    return;
                }
                // Until the cache is done, a start is requested on every tick with no running
                // download. It is also requested when messageTick % 5 == 0, so that
                // startCacheDownload can check a running download for a stall. messageTick cycles
                // through 0 to 7, so that happens on 2 of every 8 ticks.
                if (!cacheDone && (!downloadRunning || splashActivity.messageTick % 5 == 0)) {
                    SplashActivity.triggerCacheDownload(splashActivity);
                }
                // The screen leaves only when the ready flag is set, the phase is "done" and
                // cached content exists.
                if (cacheDone && Intrinsics.areEqual(phase, "done") && CatalogFingerprint.INSTANCE.hasCachedContent(splashActivity)) {
                    progressBar.setProgress(100);
                    splashActivity.handler.removeCallbacks(this);
                    splashActivity.markForceReload();
                    splashActivity.goHome();
                    return;
                }
                // Every exit path above removes the callback and returns before this repost.
                splashActivity.handler.postDelayed(this, 350L);
            }
        };
        this.progressRunnable = runnable;
        this.handler.post(runnable);
    }

    private final void setupViews() {
        // Views are not built for an activity that is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        setContentView(R.layout.activity_splash);
        ImageView backgroundView = (ImageView) findViewById(R.id.splashBg);
        ImageView logoView = (ImageView) findViewById(R.id.splashLogo);
        TextView statusText = (TextView) findViewById(R.id.splashPercent);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.splashProgress);
        View contentView = findViewById(android.R.id.content);
        // The content starts transparent and fades in over 150 ms.
        contentView.setAlpha(0.0f);
        progressBar.setMax(100);
        backgroundView.setBackgroundColor(-16777216);
        ImageLoader2 imageLoader2 = ImageLoader2.instance;
        ImageLoader2.loadResource$default(imageLoader2, this, backgroundView, 0, 4, null);
        imageLoader2.loadIcon(this, logoView, PanelApi.ImageUrls.getLogoUrl(), 164);
        AccentTheme.styleScreen(this, contentView, progressBar);
        statusText.setGravity(17);
        statusText.setTextAlignment(4);
        contentView.animate().alpha(1.0f).setDuration(150L).start();
        // Polling starts only after the status text and bar it writes to exist.
        pollProgress(statusText, progressBar);
    }

    private final void startCacheDownload() {
        SharedPreferences sharedPreferences = getSharedPreferences("iptv", 0);
        boolean downloadRunning = sharedPreferences.getBoolean("download_running", false);
        boolean cacheReady = sharedPreferences.getBoolean("cache_pronto", false);
        long progressAt = sharedPreferences.getLong("download_progress_at", 0L);
        // A running download without progress for over 90 seconds is treated as stalled and restarted.
        boolean stalled = downloadRunning && !cacheReady && (progressAt == 0 || System.currentTimeMillis() - progressAt > 90000L);
        // The method returns when a healthy download is running or the cache is ready. A stalled
        // download falls through and is restarted, with stalled passed on to the service.
        if (downloadRunning && !stalled) {
            return;
        }
        if (cacheReady) {
            return;
        }
        long generation = sharedPreferences.getLong("server_generation", 0L);
        String namespace = sharedPreferences.getString("active_server_namespace", "default");
        if (namespace == null) {
            namespace = "";
        }
        // A null or blank namespace becomes "default".
        if (StringsKt.isBlank(namespace)) {
            namespace = "default";
        }
        if (M3UCacheService.Companion.start(this, stalled, new ServerExtrasIntentSetter(generation, namespace))) {
            // Seeding percent 1, phase download_live and the current time restarts the 90-second
            // stall window.
            sharedPreferences.edit().putBoolean("download_running", true).putBoolean("cache_pronto", false).putInt("download_percent", 1).putString("download_phase", "download_live").putLong("download_progress_at", System.currentTimeMillis()).apply();
        } else {
            // If starting fails, download_error is set only when no download is marked as running.
            // The next poll tick then sends the user to login with that error.
            if (sharedPreferences.getBoolean("download_running", false)) {
                return;
            }
            sharedPreferences.edit().putBoolean("cache_pronto", false).putString("download_error", "Erro ao iniciar carregamento").apply();
        }
    }

    /**
     * Static bridge that the polling runnable uses to reach startCacheDownload.
     */
    public static final void triggerCacheDownload(SplashActivity splashActivity) {
        splashActivity.startCacheDownload();
    }

    @Override // android.app.Activity
    public void onBackPressed() {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(128);
        getWindow().getDecorView().setBackgroundColor(-16777216);
        // PanelApi is initialized before setupViews, which reads the logo URL from
        // PanelApi.ImageUrls.
        PanelApi.initialize(this);
        setupViews();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        Runnable runnable = this.progressRunnable;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
    }
}

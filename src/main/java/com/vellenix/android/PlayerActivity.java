/*
 * Full-screen player for one movie, driven by a TV remote or by touch. onCreate reads the url,
 * title, logo and backdrop extras, binds the views, shows a loading backdrop and then calls
 * setupPlayer. setupPlayer builds an ExoPlayer and resumes from the position stored under the URL.
 * It also starts two main-thread loops: a 900 ms tick that updates the seek bar and saves position
 * and duration, and a 10 s heartbeat that sends a report through PlaybackReportTask. Keys and
 * clicks show the control bar, and a timer hides it unless a seek-bar drag is in progress or
 * controlsVisibleUntil is still ahead. onStop and onDestroy save progress, and onDestroy stops the
 * loops before releasing the player.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public final class PlayerActivity extends Activity {

    /**
     * Used for the favourite toggle and for continue-watching entries.
     */
    private CatalogRepository iptvRepo;
    private PlayerView playerView;
    private ImageView imgLoading;
    private ImageView imgLoadingBackdrop;
    private View loadingBackdropScrim;
    private View loadingContentPanel;
    /**
     * Set once the loading backdrop starts fading out. It keeps hideLoadingBackdrop from running
     * twice and tells the READY handler whether the content panel may fade on its own.
     */
    private boolean backdropHidden;

    /**
     * When the backdrop extra is missing, onCreate fills this with the logo URL.
     */
    private String backdropUrl = "";
    private LinearLayout controlBar;

    // Botões da barra inferior
    private ImageButton btnPlayPause;   // ⏯ Play/Pause
    private ImageButton btnBack;         // ⏪ -10s
    private ImageButton btnForward;      // ⏩ +10s
    private ImageButton btnFavorite;
    private ImageButton btnSubtitle;

    private TextView txtTitle;
    private ImageButton btnTopBack;
    private ImageView imgCover;
    private SeekBar seekBar;
    private TextView txtCurrentTime;
    private TextView txtTotalTime;

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private String contentUrl = "";
    private String contentTitle = "";
    private String contentLogo = "";

    /**
     * All three handlers run on the main thread, so their runnables may touch views and the
     * player. onDestroy clears each handler separately.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the current auto-hide task, which re-posts itself through this field while hiding is
     * blocked.
     */
    private Runnable hideControlsRunnable;
    private boolean userSeeking;
    /**
     * An elapsedRealtime timestamp before which the controls must stay up. Only
     * extendControlsTimeout moves it, and only forward.
     */
    private long controlsVisibleUntil;
    
    /**
     * Shared with the heartbeat reports. The short connect and read timeouts keep each report
     * thread from waiting long on a slow server.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(6L, TimeUnit.SECONDS)
            .build();

    /**
     * The cover image gets 28 px rounded corners and no fade-in animation.
     */
    private final RequestOptions imageOptions = (RequestOptions) ((RequestOptions) ((RequestOptions) new RequestOptions().transform(new RoundedCorners(28))).dontAnimate()).disallowHardwareConfig();

    /**
     * The separate "PlayerPrefs" file holds movie_pos_ and movie_dur_ entries keyed by content
     * URL.
     */
    private SharedPreferences prefs;
    private boolean isFullScreen;
    /**
     * Text tracks stay disabled while this is false, and updateTextTrackDisabled applies that.
     */
    private boolean audioEnabled;

    // Acesso ao cliente HTTP para a tarefa de relatório de reprodução
    public static OkHttpClient getHttpClient(PlayerActivity activity) {
        // Lets PlaybackReportTask, which runs off the main thread, reuse this client and its
        // timeouts.
        return activity.httpClient;
    }

    // ═══════════════════════════════════════════════════════════
    // FULLSCREEN — esconde barras ao entrar no player
    // ═══════════════════════════════════════════════════════════
    private void enterFullscreen() {
        FullscreenHelper.INSTANCE.hideActivityBars(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is applied again each time the window regains focus, as long as the
        // "fullscreen" setting is on (default true).
        if (hasFocus && getSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true)) enterFullscreen();
    }

    // ═══════════════════════════════════════════════════════════
    // TRACK DE TEXTO — liga/desliga a faixa de legendas
    // ═══════════════════════════════════════════════════════════
    private void updateTextTrackDisabled() {
        try {
            ExoPlayer p = this.player;
            if (p == null) return;
            TrackSelectionParameters params = p.getTrackSelectionParameters();
            // Rebuilding from the current parameters changes only the text-track flag. The READY
            // state handler calls this again once tracks are known.
            p.setTrackSelectionParameters(
                    params.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !audioEnabled)
                            .build());
        } catch (Exception ignored) {}
    }

    // ═══════════════════════════════════════════════════════════
    // CONTROLES — visibilidade e auto-hide
    // ═══════════════════════════════════════════════════════════
    private void setControlsVisible(boolean visible) {
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout, so hiding it does not move
        // the other views.
        controlBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        btnTopBack.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void scheduleHideControls() {
        // Removing the previous task first means each call restarts the 5 s countdown instead of
        // adding a second timer.
        Runnable old = this.hideControlsRunnable;
        if (old != null) this.hideHandler.removeCallbacks(old);
        // While auto-hide is blocked, the task checks again every 400 ms. Once it hides the
        // controls, focus moves from the bar to the player view so it does not stay on an
        // invisible control.
        Runnable task = () -> {
            if (!canAutoHideControls()) {
                hideHandler.postDelayed(hideControlsRunnable, 400);
                return;
            }
            setControlsVisible(false);
            controlBar.clearFocus();
            playerView.requestFocus();
        };
        this.hideControlsRunnable = task;
        this.hideHandler.postDelayed(task, 5000);
    }

    private void extendControlsTimeout(long durationMs) {
        long nextVisibleUntil = SystemClock.elapsedRealtime() + durationMs;
        // A deadline is never shortened. After a drag start sets now+60000, the 1000 ms from the
        // drag's end leaves the later deadline in place.
        if (nextVisibleUntil <= this.controlsVisibleUntil) return;
        this.controlsVisibleUntil = nextVisibleUntil;
    }

    private void showLoadingBackdrop() {
        backdropHidden = false;
        List<View> loadingViews = (List<View>) CollectionsKt.listOf(new View[]{imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel});
        // Stops any fade still running before the alpha values are reset.
        for (View view : loadingViews) {
            view.animate().cancel();
        }

        // hideLoadingBackdrop leaves alpha at 0 and visibility at GONE, so both are restored here.
        imgLoadingBackdrop.setAlpha(1f);
        loadingBackdropScrim.setAlpha(1f);
        loadingContentPanel.setAlpha(1f);

        imgLoadingBackdrop.setVisibility(View.VISIBLE);
        loadingBackdropScrim.setVisibility(View.VISIBLE);
        loadingContentPanel.setVisibility(View.VISIBLE);
        imgLoading.setVisibility(View.VISIBLE);

        // When StringsKt.isBlank holds for backdropUrl, the logo is used instead. If it also holds for
        // that, the image is cleared to plain black.
        String backdropImage = StringsKt.isBlank(backdropUrl) ? contentLogo : backdropUrl;
        if (StringsKt.isBlank(backdropImage)) {
            imgLoadingBackdrop.setImageDrawable(null);
            imgLoadingBackdrop.setBackgroundColor(0xFF000000);
            return;
        }

        // centerInside scales the image down to fit without cropping. AUTOMATIC leaves the
        // disk-cache choice to Glide.
        RequestBuilder request =
                (RequestBuilder) ((RequestBuilder) ((RequestBuilder)
                        Glide.with(this)
                                .load(backdropImage)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .centerInside())
                        .dontAnimate();

        request.into(imgLoadingBackdrop);
    }

    private void hideLoadingBackdrop() {
        // Called from both onRenderedFirstFrame and the 1200 ms fallback in setupPlayer. The flag
        // turns the second call into a no-op.
        if (backdropHidden) return;
        backdropHidden = true;

        imgLoading.setVisibility(View.GONE);

        List<View> loadingViews = (List<View>) CollectionsKt.listOf(new View[]{imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel});
        for (View view : loadingViews) {
            view.animate().cancel();
            // Each view fades out over 320 ms and becomes GONE only when its fade ends.
            view.animate()
                    .alpha(0f)
                    .setDuration(320)
                    .withEndAction(() -> view.setVisibility(View.GONE))
                    .start();
        }
    }

    /**
     * During buffering only the spinner and the content panel come back. The backdrop image is not
     * shown again.
     */
    private void showLoadingPanel() {
        imgLoading.setVisibility(View.VISIBLE);
        loadingContentPanel.animate().cancel();
        loadingContentPanel.setAlpha(1f);
        loadingContentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * A shorter 180 ms fade that leaves the backdrop views untouched.
     */
    private void fadeOutLoadingPanel() {
        imgLoading.setVisibility(View.GONE);
        loadingContentPanel.animate().cancel();
        loadingContentPanel.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> loadingContentPanel.setVisibility(View.GONE))
                .start();
    }

    private final String formatTime(long millis) {
        // Minutes are not wrapped into hours. 125000 ms gives "02:05", and 3723000 ms gives 3723 s
        // and "62:03".
        long seconds = (long) (millis / 1000);
        String result = String.format("%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(seconds / 60), Long.valueOf(seconds % 60)}, 2));
        return result;
    }

    private final void setupPlayer() {
        // Keeps a buffer of 2500 ms minimum and 8000 ms maximum. Playback starts after 500 ms is
        // buffered, or after 1200 ms following a rebuffer, and time limits take priority over byte
        // size.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(2500, 8000, 500, 1200)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        this.trackSelector = new DefaultTrackSelector(this);
        DefaultTrackSelector defaultTrackSelector = this.trackSelector;
        // Text tracks start disabled. If they are enabled later, Portuguese is preferred and
        // tracks with no language are not chosen.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = defaultTrackSelector.buildUponParameters()
                .setPreferredTextLanguage("pt")
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);

        SharedPreferences sp = getSharedPreferences("player", Context.MODE_PRIVATE);
        // SD is checked first, so it wins when both SD and FHD flags are set. Each quality accepts
        // two key spellings, and with neither set the cap is 1280x720.
        if (sp.getBoolean("q_sd", false) || sp.getBoolean("quality_sd", false)) {
            parametersBuilder.setMaxVideoSize(854, 480);
        } else if (sp.getBoolean("q_fhd", false) || sp.getBoolean("quality_fhd", false)) {
            parametersBuilder.setMaxVideoSize(1920, 1080);
        } else {
            parametersBuilder.setMaxVideoSize(1280, 720);
        }

        DefaultTrackSelector defaultTrackSelector2 = this.trackSelector;
        if (defaultTrackSelector2 != null) {
            defaultTrackSelector2.setParameters(parametersBuilder);
        }

        // Every HTTP request carries these headers, including an open Range starting at byte 0.
        // Redirects between http and https are followed.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(MapsKt.mapOf(
                        TuplesKt.to("User-Agent", "Mozilla/5.0"),
                        TuplesKt.to("Accept", "*/*"),
                        TuplesKt.to("Connection", "keep-alive"),
                        TuplesKt.to("Range", "bytes=0-")));

        // Wrapping the HTTP factory in DefaultDataSource lets the file URIs built by
        // loadMediaSource be read locally.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
        DefaultTrackSelector defaultTrackSelector3 = this.trackSelector;
        this.player = builder.setTrackSelector(defaultTrackSelector3)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        playerView.setPlayer(this.player);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        updateTextTrackDisabled();

        // The resume point and duration are the last values the 900 ms tick saved for this URL. A
        // finished movie restarts from the beginning: position 600000 with saved duration 600000
        // becomes 0.
        long position = prefs.getLong("movie_pos_" + contentUrl, 0L);
        long savedDuration = prefs.getLong("movie_dur_" + contentUrl, 0L);
        if (savedDuration > 0L && position >= savedDuration) position = 0L;

        loadMediaSource(contentUrl, position);
        startProgressUpdates();

        // The first report goes out after 2000 ms, and runHeartbeatLoop then repeats it every 10
        // s.
        heartbeatHandler.postDelayed(() -> runHeartbeatLoop(), 2000);

        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // States 2, 3 and 4 are Player.STATE_BUFFERING, STATE_READY and STATE_ENDED.
                    switch (state) {
                        case 2:
                            showLoadingPanel();
                            return;
                        case 3:
                            // Before the first frame, the panel is left for hideLoadingBackdrop to
                            // fade together with the backdrop. After that, READY alone clears the
                            // panel shown during rebuffering.
                            if (backdropHidden) fadeOutLoadingPanel();
                            updateTextTrackDisabled();
                            return;
                        case 4:
                            fadeOutLoadingPanel();
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void onRenderedFirstFrame() {
                    hideLoadingBackdrop();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // On an error only the spinner is removed. The backdrop and panel stay
                    // visible.
                    imgLoading.setVisibility(View.GONE);
                }
            });
        }

        // If no rendered-frame callback has hidden the backdrop within 1200 ms, a player already
        // in READY clears it here.
        playerView.postDelayed(() -> {
            if (!backdropHidden && player != null && player.getPlaybackState() == Player.STATE_READY) {
                hideLoadingBackdrop();
            }
        }, 1200);
    }

    private void savePlaybackPosition(long position) {
        // Called on every progress tick with the current position.
        prefs.edit().putLong("movie_pos_" + contentUrl, position).apply();
    }

    /**
     * This writes the resume position and a history entry, and does nothing without a player. A
     * failure in saveContinueWatching is dropped so that pausing, seeking or leaving still goes
     * ahead.
     */
    private final void saveProgressAndReport() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) return;
        prefs.edit().putLong("movie_pos_" + contentUrl, exoPlayer.getCurrentPosition()).apply();
        try {
            iptvRepo.saveContinueWatching("movie", contentTitle, contentLogo, contentUrl, "", exoPlayer.getCurrentPosition(), true);
        } catch (Exception e) {
        }
    }

    private final void rewind10s() {
        try {
            ExoPlayer exoPlayer = this.player;
            if (exoPlayer == null) return;
            long position = exoPlayer.getCurrentPosition();
            // The target is 10 s earlier, passed through RangesKt.coerceAtLeast with 0L before seeking.
            long nextPosition = RangesKt.coerceAtLeast(position - 10000L, 0L);
            exoPlayer.seekTo(nextPosition);
            // Progress is stored right after the seek, and the controls deadline is pushed to at
            // least 1200 ms ahead.
            saveProgressAndReport();
            extendControlsTimeout(1200L);
        } catch (Exception e) {
        }
    }

    private final void fastForward10s() {
        try {
            ExoPlayer exoPlayer = this.player;
            if (exoPlayer == null) return;
            long duration = exoPlayer.getDuration();
            long position = exoPlayer.getCurrentPosition();
            long nextPosition = position + 10000L;
            // This applies only when the duration is known. C.TIME_UNSET is negative, so live or
            // unknown lengths skip it. With duration 600000 and position 595000, the candidate
            // 605000 goes to RangesKt.coerceAtMost with 599200.
            if (duration > 0L) {
                nextPosition = RangesKt.coerceAtMost(nextPosition, duration - 800L);
            }
            exoPlayer.seekTo(nextPosition);
            saveProgressAndReport();
            extendControlsTimeout(1200L);
        } catch (Exception e) {
        }
    }

    private final void sendPlaybackReport() {
        // No report is sent when no user is stored or the user has no "mac" entry.
        Map<String, String> user = new UserDatabase(this).loadUser();
        if (user == null) return;
        String mac = user.get("mac");
        if (mac == null) return;
        ExoPlayer p = this.player;
        // Player state is read here on the main thread, before the form is handed off. An unknown
        // duration is sent as the raw C.TIME_UNSET value.
        FormBody body = (new FormBody.Builder())
                .add("mac", mac)
                .add("content_type", "movie")
                .add("content_title", this.contentTitle)
                .add("content_logo", this.contentLogo)
                .add("content_url", this.contentUrl)
                .add("position_ms", p != null ? Long.valueOf(p.getCurrentPosition()).toString() : "0")
                .add("duration_ms", p != null ? Long.valueOf(p.getDuration()).toString() : "0")
                .add("is_playing", p != null && p.isPlaying() ? "1" : "0")
                .add("app_screen", "PlayerActivity")
                .add("app_version", "1.0")
                .add("device_type", TvDeviceDetector.getDeviceTypeName(this))
                .build();

        // Starts a new non-daemon thread at once, so the blocking POST in PlaybackReportTask stays
        // off the main thread.
        ThreadsKt.thread(true, false, null, null, -1, new PlaybackReportTask(body, this));
    }

    private final void loadMediaSource(String url, long startPosition) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) return;
        // Anything StringsKt.startsWith rejects for "http" is treated as a local file path.
        Uri uri = StringsKt.startsWith(url, "http", true)
                ? Uri.parse(url) : Uri.fromFile(new File(url));
        // Stopping and clearing first drops any earlier item. setMediaItem with true resets the
        // position, then the seek before prepare applies the resume point.
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
        exoPlayer.setMediaItem(mediaItem, true);
        if (startPosition > 0L) exoPlayer.seekTo(startPosition);
        exoPlayer.prepare();
        // Whether playback starts on its own follows the "autoplay" setting (default true).
        exoPlayer.setPlayWhenReady(getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("autoplay", true));
    }

    private final void runHeartbeatLoop() {
        // Posts a runnable that repeats itself: one report now, then one every 10 s until
        // onDestroy clears the handler.
        this.heartbeatHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerActivity.this.sendPlaybackReport();
                PlayerActivity.this.heartbeatHandler.postDelayed(this, 10_000L);
            }
        });
    }

    private final void startProgressUpdates() {
        this.progressHandler.post(new Runnable() {
            @Override
            public void run() {
                ExoPlayer exoPlayer = PlayerActivity.this.player;
                if (exoPlayer != null) {
                    // The bar is a 0–100 percentage, so position 30000 of 120000 shows 25.
                    // Position and duration are saved on every tick, and setupPlayer reads them to
                    // resume.
                    long duration = exoPlayer.getDuration();
                    if (duration > 0L) {
                        seekBar.setProgress((int) (exoPlayer.getCurrentPosition() * 100 / duration));
                        txtCurrentTime.setText(formatTime(exoPlayer.getCurrentPosition()));
                        txtTotalTime.setText(formatTime(duration));
                        savePlaybackPosition(exoPlayer.getCurrentPosition());
                        prefs.edit().putLong("movie_dur_" + contentUrl, duration).apply();
                    } else {
                        txtCurrentTime.setText(formatTime(exoPlayer.getCurrentPosition()));
                    }
                }
                // The tick is re-posted even without a player, so the loop ends only when
                // onDestroy clears the handler.
                progressHandler.postDelayed(this, 900L);
            }
        });
    }

    private void refreshFavoriteIcon() {
        // The star follows the boolean returned by toggleFavorite: true shows the filled star.
        boolean added = iptvRepo.toggleFavorite("movie", contentTitle, contentLogo, contentUrl, "");
        btnFavorite.setImageResource(added ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    private void togglePlayPause() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer == null) return;
        // Progress is saved only when pausing, not when resuming.
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            saveProgressAndReport();
        } else {
            exoPlayer.play();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events go straight to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // While the controls are hidden, the first press only reveals them and is
                // consumed. The focus request is posted so it runs after the bar becomes visible.
                if (controlBar.getVisibility() != View.VISIBLE) {
                    showControlsAndScheduleHide(true);
                    hideHandler.post(() -> btnPlayPause.requestFocus());
                    return true;
                }
                // With the bar visible but focus outside its controls, Center or Enter moves focus
                // to play/pause instead of clicking. Otherwise the event falls through to default
                // dispatch.
                if (!isPlayerControlFocused()) {
                    btnPlayPause.requestFocus();
                    extendControlsTimeout(1200L);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right also seek 10 s when they reveal the bar. With the bar already
                // visible, they fall through to default dispatch.
                if (controlBar.getVisibility() != View.VISIBLE) {
                    showControlsAndScheduleHide(true);
                    rewind10s();
                    hideHandler.post(() -> btnPlayPause.requestFocus());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (controlBar.getVisibility() != View.VISIBLE) {
                    showControlsAndScheduleHide(true);
                    fastForward10s();
                    hideHandler.post(() -> btnPlayPause.requestFocus());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Up and down only reveal the bar.
                if (controlBar.getVisibility() != View.VISIBLE) {
                    showControlsAndScheduleHide(true);
                    hideHandler.post(() -> btnPlayPause.requestFocus());
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isPlayerControlFocused() {
        View focused = getCurrentFocus();
        if (focused == null) return false;
        return focused == btnPlayPause || focused == btnBack || focused == btnForward || focused == this.btnFavorite
                || focused == this.seekBar || focused == this.btnTopBack;
    }

    private boolean canAutoHideControls() {
        long now = SystemClock.elapsedRealtime();
        // Auto-hide waits while a seek-bar drag is in progress or while the controlsVisibleUntil
        // deadline is still ahead.
        return !this.userSeeking && now >= this.controlsVisibleUntil;
    }

    private void showControlsAndScheduleHide(boolean requestFocus) {
        showControlsAndFocus(requestFocus);
        scheduleHideControls();
    }

    private void showControlsAndFocus(boolean requestFocus) {
        setControlsVisible(true);
        if (requestFocus) {
            // Posted so that focus is requested after the visibility change. Each such request
            // also pushes the deadline to at least 1200 ms ahead.
            hideHandler.post(() -> {
                btnPlayPause.requestFocus();
                extendControlsTimeout(1200L);
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the player when the controls are shown and only reveals them when hidden, so
        // leaving from a hidden bar takes two presses.
        if (controlBar.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }
        showControlsAndScheduleHide(true);
    }

    @Override
    protected void onStop() {
        // Saving before pausing records the position the user left at.
        saveProgressAndReport();
        ExoPlayer p = this.player;
        if (p != null) p.pause();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole activity, in addition to the player view's
        // keepScreenOn.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        SharedPreferences tvPrefs = getSharedPreferences("player", MODE_PRIVATE);
        if (tvPrefs.getBoolean("fullscreen", true)) {
            enterFullscreen();
        }

        // Positions go to "PlayerPrefs", while the fullscreen, autoplay and quality settings are
        // read from "player".
        prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        iptvRepo = new CatalogRepository(getApplicationContext());

        // Missing extras get defaults. Only a missing or empty url ends the activity, and that
        // happens before any view is bound.
        contentUrl = getIntent().getStringExtra("url");
        if (contentUrl == null) contentUrl = "";

        contentTitle = getIntent().getStringExtra("title");
        if (contentTitle == null) contentTitle = "Sem título";

        contentLogo = getIntent().getStringExtra("logo");
        if (contentLogo == null) contentLogo = "";

        backdropUrl = getIntent().getStringExtra("backdrop");
        // Without a backdrop extra the logo is used, and showLoadingBackdrop falls back further to
        // plain black.
        if (backdropUrl == null) backdropUrl = contentLogo;

        isFullScreen = getIntent().getBooleanExtra("isFullScreen", false);

        if (contentUrl.length() == 0) {
            finish();
            return;
        }

        playerView = findViewById(R.id.playerView);
        imgLoading = findViewById(R.id.imgLoading);
        imgLoadingBackdrop = findViewById(R.id.imgLoadingBackdrop);
        loadingBackdropScrim = findViewById(R.id.loadingBackdropScrim);
        loadingContentPanel = findViewById(R.id.loadingContentPanel);
        TextView loadingTitle = findViewById(R.id.txtLoadingTitle);
        loadingTitle.setText(contentTitle);
        try {
            // The spinner is loaded as an animated GIF. If Glide throws, the drawable is set
            // directly.
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.loading)
                    .into(imgLoading);
        } catch (Exception ignored) {
            imgLoading.setImageResource(R.drawable.loading);
        }
        showLoadingBackdrop();
        // A tap hides visible controls at once, or shows hidden ones and starts the hide timer.
        playerView.setOnClickListener(v -> {
            if (controlBar.getVisibility() == View.VISIBLE) {
                setControlsVisible(false);
            } else {
                showControlsAndScheduleHide(true);
            }
        });

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnBack = findViewById(R.id.btnBack);
        btnForward = findViewById(R.id.btnForward);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnSubtitle = findViewById(R.id.btnSubtitle);
        btnTopBack = findViewById(R.id.btnTopBack);
        txtTitle = findViewById(R.id.txtTitle);
        imgCover = findViewById(R.id.imgCover);

        controlBar = findViewById(R.id.controlBar);
        seekBar = findViewById(R.id.seekBar);
        txtCurrentTime = findViewById(R.id.txtCurrentTime);
        txtTotalTime = findViewById(R.id.txtTotalTime);

        AccentTheme.styleCard(controlBar, this, 18, 2);
        AccentTheme.styleIconView(btnTopBack, this, 999);
        btnTopBack.setOnClickListener(v -> finish());

        txtTitle.setText(contentTitle);

        // The view is looked up by id and may not exist, so null results and any throwable are
        // tolerated.
        try {
            TextView tv = findViewById(R.id.txtBarTitle);
            if (tv != null) tv.setText(contentTitle);
        } catch (Throwable ignored) {
        }

        if (contentLogo.length() > 0) {
            Glide.with(this)
                    .load(contentLogo)
                    .apply(imageOptions)
                    .into(imgCover);
        }

        for (ImageButton btn : (List<ImageButton>) CollectionsKt.listOf(new ImageButton[]{btnPlayPause, btnBack, btnForward, btnFavorite})) {
            AccentTheme.INSTANCE.setFocusStyle(btn, this);
        }

        btnSubtitle.setVisibility(View.GONE);
        imgCover.setVisibility(View.GONE);

        btnPlayPause.setFocusable(false);
        btnBack.setFocusable(false);
        btnForward.setFocusable(false);
        btnFavorite.setFocusable(false);
        btnSubtitle.setFocusable(false);
        btnPlayPause.setFocusableInTouchMode(false);
        btnBack.setFocusableInTouchMode(false);
        btnForward.setFocusableInTouchMode(false);
        btnFavorite.setFocusableInTouchMode(false);
        btnSubtitle.setFocusableInTouchMode(false);
        btnPlayPause.setOnClickListener(v -> {
            togglePlayPause();
            showControlsAndScheduleHide(true);
        });
        btnBack.setOnClickListener(v -> {
            rewind10s();
            showControlsAndScheduleHide(true);
        });
        btnForward.setOnClickListener(v -> {
            fastForward10s();
            showControlsAndScheduleHide(true);
        });
        btnFavorite.setOnClickListener(v -> {
            refreshFavoriteIcon();
            showControlsAndScheduleHide(true);
        });
        btnSubtitle.setOnClickListener(v -> {
        });

        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Only user drags seek, and only when the duration is known: progress 25 of a
                // 120000 ms movie seeks to 30000.
                if (!fromUser || player == null || player.getDuration() <= 0L) return;
                long targetPosition = player.getDuration() * progress / 100L;
                player.seekTo(targetPosition);
                extendControlsTimeout(1200L);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // While dragging, userSeeking blocks auto-hide and the deadline moves a minute
                // ahead.
                userSeeking = true;
                extendControlsTimeout(60_000L);
                showControlsAndFocus(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Ending the drag lifts the block and restarts the 5 s hide timer without moving
                // focus.
                userSeeking = false;
                extendControlsTimeout(1000L);
                showControlsAndScheduleHide(false);
            }
        });

        // setupPlayer relies on the views, prefs and contentUrl set above.
        setupPlayer();
        setControlsVisible(false);
        // The bar starts hidden and appears 350 ms later with play/pause focused, which also
        // starts the auto-hide countdown.
        hideHandler.postDelayed(() -> {
            showControlsAndScheduleHide(true);
            btnPlayPause.requestFocus();
        }, 350);
        btnSubtitle.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The loops are cleared first so no tick or heartbeat runs against a released player.
        // Progress is saved while the player still exists, and the null field makes later calls
        // return early.
        progressHandler.removeCallbacksAndMessages(null);
        heartbeatHandler.removeCallbacksAndMessages(null);
        if (hideControlsRunnable != null) hideHandler.removeCallbacks(hideControlsRunnable);
        saveProgressAndReport();
        ExoPlayer p = this.player;
        if (p != null) p.release();
        this.player = null;
        super.onDestroy();
    }
}

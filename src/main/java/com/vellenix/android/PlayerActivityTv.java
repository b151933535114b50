/*
 * Plays one live channel full-screen with an ExoPlayer. The player is either built here or taken
 * over from a matching live-preview session in PlayerSessionManager. onCreate reads the intent
 * extras, resolves the stream id and stored credentials, wires the views and the playback
 * listener, then starts playback through prepararStreamCompat. That method resolves plain M3U
 * playlists on a background thread before iniciarPlaybackDireto loads the player. Errors are
 * retried twice, an EPG overlay auto-hides, and a heartbeat POST repeats every 10 seconds in the
 * foreground. The playerReady and lifecyclePlaybackAllowed flags keep late callbacks from touching
 * a paused, returned or released player.
 */
package com.vellenix.android;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.concurrent.ThreadsKt;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.ranges.RangesKt;

import kotlin.sequences.SequencesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PlayerActivityTv extends Activity {
    /**
     * Weak reference to the latest created instance, read by Companion.stopPlaybackForEmulator. It
     * is volatile so a write from onCreate is seen by whichever thread calls in, and weak so it
     * never keeps a finished activity alive. onDestroy clears it only while it still points at
     * that same instance, so a newer instance's entry survives.
     */
    private static volatile WeakReference<PlayerActivityTv> activeInstance = null;
    public static final Companion Companion = new Companion(null);
    private PlayerView playerView;
    private ImageView imgLoading;
    private ImageView btnVoltar;
    private TextView txtNome;
    private TextView txtAgora;
    private TextView txtProx;
    private ImageView imgLogo;
    private LinearLayout epgTop;
    private LinearLayout epgBottom;
    private View epgProgressContainer;
    private View epgProgressFill;
    private View playerTopScrim;
    private View playerBottomScrim;
    private ImageView btnTamanho;
    /**
     * True selects zoom (fill and crop), false selects fit. Persisted under "live_video_expanded"
     * in the "player" preferences.
     */
    private boolean videoExpanded = false;
    private ExoPlayer player;
    /**
     * True while this activity owns a usable player. It becomes false once the player is released
     * or handed back to the preview, and the lifecycle and playback paths check it before using
     * the player.
     */
    private boolean playerReady = false;
    private Player.Listener playbackListener;
    /**
     * Set in onCreate when a matching preview session supplied the player. returnedToLivePreview
     * then makes sure that player is handed back at most once.
     */
    private boolean usingLiveHandoff = false;
    private boolean returnedToLivePreview = false;
    /**
     * Built on the first getHttp call and then shared by playlist resolution and the heartbeat. It
     * follows redirects, including between http and https, with 12 s connect/write and 18 s read
     * timeouts.
     */
    private final Lazy<OkHttpClient> http$delegate = LazyKt.lazy(new Function0<OkHttpClient>() {
        @Override
        public final OkHttpClient invoke() {
            return new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true).connectTimeout(12L, TimeUnit.SECONDS).readTimeout(18L, TimeUnit.SECONDS).writeTimeout(12L, TimeUnit.SECONDS).build();
        }
    });
    /**
     * Main-thread handler for the overlay hide timer, the player retry and the post-error overlay
     * show. Several paths clear all of its callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean overlayVisible = true;
    /**
     * Cleared by onPause, onStop, hand-back and external release; set again only in onResume.
     * Async playlist results, retries and iniciarPlaybackDireto check it so they never restart
     * playback while paused or after the player is given up.
     */
    private volatile boolean lifecyclePlaybackAllowed = true;
    /**
     * False until the first onResume, so the resume that follows onCreate does not reload a stream
     * that is already being prepared.
     */
    private boolean hasEnteredForeground = false;
    /**
     * Errors since the player last reached STATE_READY. tratarErroPlayer retries while this is
     * below 2, so the third such error stops retrying.
     */
    private int playerErrorRetryCount = 0;
    private Runnable playerRetryRunnable;
    /**
     * Separate handler, so the heartbeat loop can be cancelled without touching overlay or retry
     * callbacks.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * The channel URL used in results, heartbeats and retries. After M3U resolution it holds the
     * resolved entry, not the playlist.
     */
    String streamUrlAtual = "";
    String nomeCanalAtual = "";
    String logoCanalAtual = "";
    private int streamAtualId = 0;
    private String xtreamDns = "";
    private String xtreamUser = "";
    private String xtreamPass = "";
    /**
     * Sends one heartbeat and then schedules itself 10 s later. The loop runs until its callbacks
     * are removed from heartbeatHandler.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            enviarHeartbeat();
            heartbeatHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Set each time iniciarPlaybackDireto loads a URL, or from the session's active URL on
     * handoff. It becomes the queued session's active URL when the player is handed back, with
     * streamUrlAtual used if it is blank.
     */
    private String activePlayerUrl = "";

    /**
     * Posted 7 s after each mostrarOverlay call. It is cancelled by esconderOverlay and replaced
     * by the next mostrarOverlay.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            esconderOverlay();
        }
    };

    final OkHttpClient getHttp() {
        return http$delegate.getValue();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered first so Companion can reach this instance even if onCreate finishes early
        // below.
        activeInstance = new WeakReference<>(this);
        PanelApi.initialize(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The system-bar hiding is on unless the "fullscreen" preference was saved as false.
        boolean enabled = getSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true);
        if (enabled) {
            FullscreenHelper.INSTANCE.applyForActivity(this);
        }
        setContentView(StringResIds.activity_player_tv);
        String urlStream = getIntent().getStringExtra("url");
        // A missing or blank URL leaves nothing to play. The activity finishes before any view or
        // player is set up; onDestroy then skips the release because playerReady is still false.
        if (urlStream == null || StringsKt.isBlank(urlStream)) {
            finish();
            return;
        }
        String nome = getIntent().getStringExtra("nome");
        if (nome == null) {
            nome = "";
        }
        String logoExtra = getIntent().getStringExtra("logo");
        if (logoExtra == null) {
            logoExtra = "";
        }
        // The player is taken over only when the caller asks for reuse and the session manager has
        // a session matching this URL. Otherwise sessaoCompativel stays null and a new player is
        // built below.
        boolean reuseLivePlayer = getIntent().getBooleanExtra("reuse_live_player", false);
        // Take over the live preview's player when the caller hands it off
        PlayerSessionManager.PlayerSession sessaoCompativel = null;
        if (reuseLivePlayer) {
            sessaoCompativel = PlayerSessionManager.instance.matchSession(urlStream);
        }
        usingLiveHandoff = sessaoCompativel != null;
        streamAtualId = getIntent().getIntExtra("stream_id", 0);
        // Credentials must be loaded before carregarEPG runs, because it and abrirGuiaEpg do
        // nothing unless all three values are non-blank.
        carregarCredenciaisXtream();
        // With no positive stream_id extra, the channel is looked up in the catalog, first by URL
        // and then by name. A miss or any exception leaves 0, which disables EPG loading and the
        // guide.
        if (streamAtualId <= 0) {
            int streamIdEncontrado;
            try {
                ChannelItem canalPorUrl = new CatalogRepository(this).findLiveByUrl(urlStream);
                if (canalPorUrl != null) {
                    streamIdEncontrado = canalPorUrl.getId();
                } else {
                    ChannelItem canalPorNome = new CatalogRepository(this).findLiveChannel(nome);
                    if (canalPorNome != null) {
                        streamIdEncontrado = canalPorNome.getId();
                    } else {
                        streamIdEncontrado = 0;
                    }
                }
            } catch (Exception e) {
                streamIdEncontrado = 0;
            }
            streamAtualId = streamIdEncontrado;
        }
        playerView = findViewById(ViewIds.playerView);
        imgLoading = findViewById(ViewIds.imgLoading);
        // Animated loading indicator. If the GIF load throws, the same drawable is set as a static
        // image instead.
        try {
            Glide.with(this).asGif().load(DrawableIds.loading).into(imgLoading);
        } catch (Exception e) {
            imgLoading.setImageResource(DrawableIds.loading);
        }
        btnVoltar = findViewById(ViewIds.btnVoltar);
        txtNome = findViewById(ViewIds.txtNome);
        txtAgora = findViewById(ViewIds.txtAgora);
        txtProx = findViewById(ViewIds.txtProx);
        imgLogo = findViewById(ViewIds.imgLogo);
        epgTop = findViewById(ViewIds.epgTop);
        epgBottom = findViewById(ViewIds.epgBottom);
        epgProgressContainer = findViewById(ViewIds.epgProgressContainer);
        epgProgressFill = findViewById(ViewIds.epgProgressFill);
        playerTopScrim = findViewById(ViewIds.playerTopScrim);
        playerBottomScrim = findViewById(ViewIds.playerBottomScrim);
        btnTamanho = findViewById(ViewIds.btnTamanho);
        AccentTheme.styleIconView(btnVoltar, this, 999);
        AccentTheme.styleIconView(btnTamanho, this, 999);
        AccentTheme.styleCard(epgBottom, this, 18, 2);
        txtNome.setText(nome);
        // The logo is requested only for a non-empty "logo" extra, scaled to 110×110 with no fade.
        if (logoExtra.length() > 0) {
            Glide.with(this).load(logoExtra).override(110, 110).dontAnimate().into(imgLogo);
        }
        AccentTheme.styleScreen(this, findViewById(android.R.id.content), null);
        imgLoading.setVisibility(View.VISIBLE);
        // The progress bar starts empty until EPG data arrives.
        atualizarBarraEpg(0.0f);
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finishWithResult();
            }
        });
        txtAgora.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                abrirGuiaEpg();
            }
        });
        txtProx.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                abrirGuiaEpg();
            }
        });
        // Restores the saved zoom choice with no toast. A click flips it, saves it, applies it
        // with a toast and restarts the overlay's hide timer.
        videoExpanded = getSharedPreferences("player", MODE_PRIVATE).getBoolean("live_video_expanded", false);
        aplicarTamanhoVideo(false);
        btnTamanho.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                videoExpanded = !videoExpanded;
                getSharedPreferences("player", MODE_PRIVATE).edit().putBoolean("live_video_expanded", videoExpanded).apply();
                aplicarTamanhoVideo(true);
                mostrarOverlay();
            }
        });
        DefaultLoadControl.Builder controlBuilder = new DefaultLoadControl.Builder();
        // Buffer settings: at least 3000 ms and at most 7000 ms buffered, playback starts after
        // 1000 ms, and 2000 ms are needed after a rebuffer. These apply only to a newly built
        // player.
        DefaultLoadControl loadControl = controlBuilder.setBufferDurationsMs(3000, 7000, 1000, 2000).build();

        // HTTP source for a new player: 15 s connect, 20 s read, cross-protocol redirects allowed,
        // and keep-alive plus HLS/video Accept headers on every request.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android) StreamBox ExoPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setDefaultRequestProperties(MapsKt.mapOf(
                        TuplesKt.to("Connection", "keep-alive"),
                        TuplesKt.to("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, video/*, */*")
                ));
        // DefaultDataSource wraps the HTTP factory so that local URI schemes such as file or
        // content also load, with HTTP(S) going through httpDataSourceFactory.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // Handoff: the session's player is used as it is. Its active URL, or the intent URL when
        // blank, becomes activePlayerUrl, and a positive session stream id replaces the one found
        // above.
        if (sessaoCompativel != null) {
            player = sessaoCompativel.getPlayer();
            String sessionActiveUrl = sessaoCompativel.getActiveUrl();
            if (StringsKt.isBlank(sessionActiveUrl)) {
                sessionActiveUrl = urlStream;
            }

            activePlayerUrl = sessionActiveUrl;
            Integer idSessao = sessaoCompativel.getStreamId();
            if (idSessao > 0) {
                streamAtualId = idSessao.intValue();
            }
            playerReady = true;
        } else {
            player = new ExoPlayer.Builder(this).setLoadControl(loadControl).setMediaSourceFactory(mediaSourceFactory).build();
            playerReady = true;
        }

        playerView.setPlayer(player);
        playerView.setUseController(false);
        // Text tracks are disabled so subtitles are never selected. This is applied to borrowed
        // players as well as new ones.
        TrackSelectionParameters parameters = player.getTrackSelectionParameters();
        TrackSelectionParameters.Builder builder = parameters.buildUpon();
        TrackSelectionParameters trackSelectionParameters = builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build();
        player.setTrackSelectionParameters(trackSelectionParameters);
        // READY resets the retry count, hides the spinner and shows the overlay. BUFFERING shows
        // the spinner, and every error goes to tratarErroPlayer. The listener is removed when the
        // player is handed back or released.
        playbackListener = new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int estado) {
                if (estado == Player.STATE_READY) {
                    playerErrorRetryCount = 0;
                    imgLoading.setVisibility(View.GONE);
                    mostrarOverlay();
                }
                if (estado == Player.STATE_BUFFERING) {
                    imgLoading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                tratarErroPlayer();
            }
        };
        player.addListener(playbackListener);
        String enderecoStream = null;
        if (sessaoCompativel != null) {
            enderecoStream = sessaoCompativel.getActiveUrl();
        }
        // The session's active URL takes priority, so results, heartbeats and retries target what
        // the borrowed player is already playing; the intent URL is used otherwise. The name and
        // logo below follow the same rule.
        streamUrlAtual = (enderecoStream == null || StringsKt.isBlank(enderecoStream)) ? urlStream : enderecoStream;

        String nomeSessao = null;
        if (sessaoCompativel != null) {
            nomeSessao = sessaoCompativel.getChannelName();
        }
        if (nomeSessao == null || StringsKt.isBlank(nomeSessao)) {
            nomeSessao = nome;
        }
        nomeCanalAtual = nomeSessao;

        String sessionLogo = null;
        if (sessaoCompativel != null) {
            sessionLogo = sessaoCompativel.getChannelLogo();
        }
        if (sessionLogo == null || StringsKt.isBlank(sessionLogo)) {
            sessionLogo = logoExtra;
        }
        logoCanalAtual = sessionLogo;

        // Only a new player needs media loaded. A borrowed one already has its item, so the
        // spinner is shown unless it is READY, and the autoplay preference (default true) is
        // applied.
        if (sessaoCompativel == null) {
            prepararStreamCompat(urlStream);
        } else {
            imgLoading.setVisibility((player.getPlaybackState() == Player.STATE_READY) ? View.GONE : View.VISIBLE);
            player.setPlayWhenReady(getSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true));
        }

        // First heartbeat 1.5 s after start. onResume removes it and posts it again with the same
        // delay.
        heartbeatHandler.postDelayed(heartbeatRunnable, 1500L);
        // Uses the final stream id, after any override from the session.
        carregarEPG(streamAtualId);
        // Each ACTION_DOWN toggles the overlay once. Returning true consumes every touch, so the
        // PlayerView itself never handles taps.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (overlayVisible) {
                        esconderOverlay();
                    } else {
                        mostrarOverlay();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Reads dns, username and password from the stored user map and trims each value. A throwing
     * load, a null map or a missing key gives an empty string, which disables EPG features.
     */
    private final void carregarCredenciaisXtream() {
        Map credentials = null;
        try {
            credentials = new UserDatabase(this).loadUser();
        } catch (Exception e) {
            credentials = null;
        }

        String dns = null;
        if (credentials != null) {
            dns = (String) credentials.get("dns");
        }
        if (dns == null) {
            dns = "";
        }
        xtreamDns = StringsKt.trim(dns).toString();
        String nomeUsuario = null;
        if (credentials != null) {
            nomeUsuario = (String) credentials.get("username");
        }
        if (nomeUsuario == null) {
            nomeUsuario = "";
        }
        xtreamUser = StringsKt.trim(nomeUsuario).toString();
        String senha = null;
        if (credentials != null) {
            senha = (String) credentials.get("password");
        }
        if (senha == null) {
            senha = "";
        }
        xtreamPass = StringsKt.trim(senha).toString();
    }

    /**
     * Opens the guide only with a positive stream id and all three credential values non-blank.
     * Otherwise tapping the EPG lines does nothing.
     */
    private final void abrirGuiaEpg() {
        if (streamAtualId > 0 && !StringsKt.isBlank(xtreamDns) && !StringsKt.isBlank(xtreamUser) && !StringsKt.isBlank(xtreamPass)) {
            EpgGuideDialog.INSTANCE.show(this, nomeCanalAtual, streamAtualId, xtreamDns, xtreamUser, xtreamPass);
        }

    }

    /**
     * Shows "carregando" placeholders first, then any cached entry at once, and then lets the
     * async fetch overwrite both lines and the bar. For example, a cached current program "News"
     * shows "AGORA: News" immediately, and the fetched result replaces it when it arrives.
     */
    private final void carregarEPG(final int streamId) {
        if (streamId > 0 && !StringsKt.isBlank(xtreamDns) && !StringsKt.isBlank(xtreamUser) && !StringsKt.isBlank(xtreamPass)) {
            txtAgora.setText("AGORA: carregando...");
            txtProx.setText("PROXIMO: -");
            atualizarBarraEpg(0.0f);
            EpgManager manager = EpgManager.INSTANCE;
            EpgManager.EpgEntry entradaCache = manager.getCached(streamId);
            if (entradaCache != null) {
                txtAgora.setText("AGORA: " + (entradaCache.getCurrentProgram() != null ? entradaCache.getCurrentProgram() : "-"));
                txtProx.setText("PROXIMO: " + (entradaCache.getNextProgram() != null ? entradaCache.getNextProgram() : "-"));
                atualizarBarraEpg(manager.getProgress(entradaCache));
            }

            manager.fetchAsync(streamId, xtreamDns, xtreamUser, xtreamPass, new Function1<EpgManager.EpgEntry, Unit>() {
                @Override
                public Unit invoke(EpgManager.EpgEntry entry) {
                    // Skips the update once the activity is finishing or destroyed, so a late
                    // callback never writes to views of a closed screen.
                    if (!isFinishing() && !isDestroyed()) {
                        // Ignore results for a channel that is no longer shown
                        if (streamAtualId == streamId) {
                            // A null entry or null program shows "-" on that line.
                            String atual = entry == null ? null : entry.getCurrentProgram();
                            String proximo = entry == null ? null : entry.getNextProgram();
                            txtAgora.setText("AGORA: " + (atual == null ? "-" : atual));
                            txtProx.setText("PROXIMO: " + (proximo == null ? "-" : proximo));
                            atualizarBarraEpg(EpgManager.INSTANCE.getProgress(entry));
                        }
                    }

                    return Unit.INSTANCE;
                }
            });
            return;
        }

        // Without a positive id or full credentials there is nothing to fetch, so only
        // placeholders and an empty bar are shown.
        txtAgora.setText("AGORA: -");
        txtProx.setText("PROXIMO: -");
        atualizarBarraEpg(0.0f);
    }

    /**
     * Clamps progress to 0..1 and posts the update, so the container width is read after layout.
     * For example, width 300 and 0.5 gives 150 px; 0.001 gives 0.3, which becomes 0 and is raised
     * to 1 so any nonzero progress stays visible. 1.5 clamps to 300 px, and width 0 always gives
     * 0.
     */
    private final void atualizarBarraEpg(float progresso) {
        final float safeProgress = RangesKt.coerceIn(progresso, 0.0f, 1.0f);
        epgProgressContainer.post(new Runnable() {
            @Override
            public final void run() {
                int width = epgProgressContainer.getWidth();
                ViewGroup.LayoutParams params = epgProgressFill.getLayoutParams();
                int largura = width <= 0 ? 0 : RangesKt.coerceAtLeast((int) (width * safeProgress), safeProgress > 0.0f ? 1 : 0);
                params.width = largura;
                epgProgressFill.setLayoutParams(params);
            }
        });
    }

    /**
     * Zoom fills the view and may crop, while fit letterboxes. The button is dimmed to 0.78 alpha
     * in fit mode. Does nothing if either view is null, and shows a toast only when the argument
     * is true.
     */
    private final void aplicarTamanhoVideo(boolean textoToast) {
        if (playerView != null && btnTamanho != null) {
            playerView.setResizeMode(videoExpanded ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            btnTamanho.setAlpha(videoExpanded ? 1.0f : 0.78f);
            btnTamanho.setContentDescription(videoExpanded ? "Diminuir e ajustar vídeo" : "Ampliar vídeo");
            if (textoToast) {
                Toast.makeText(this, videoExpanded ? "Tela ampliada" : "Tela ajustada", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Trims and stores the URL and shows the spinner. A plain M3U URL is resolved on a background
     * thread and played on the UI thread only if the activity is alive, still owns the player, may
     * play, and streamUrlAtual still equals this request's URL. A newer request or a pause in
     * between therefore drops the stale result. Any other URL is played directly.
     */
    private final void prepararStreamCompat(final String urlStream) {
        streamUrlAtual = StringsKt.trim(urlStream).toString();
        final String url = streamUrlAtual;
        imgLoading.setVisibility(View.VISIBLE);
        if (isPlainM3uUrl(url)) {
            // Plain M3U playlists are resolved off the main thread before playback
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    final String resolvedUrl = resolverM3uCompat(url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (!isFinishing() && !isDestroyed() && playerReady && lifecyclePlaybackAllowed) {
                                if (url.equals(streamUrlAtual)) {
                                    streamUrlAtual = resolvedUrl;
                                    iniciarPlaybackDireto(resolvedUrl);
                                }
                            }
                        }
                    });
                    return Unit.INSTANCE;
                }
            });
            return;
        }

        iniciarPlaybackDireto(url);
    }

    private final boolean isPlainM3uUrl(String url) {
        String normalizada = StringsKt.trim(StringsKt.substringBefore(url, '#', url)).toString();

        if (StringsKt.contains(normalizada, ".m3u", true)) {
            if (!StringsKt.contains(normalizada, ".m3u8", true)) {
                return true;
            }
        }
        return false;
    }

    private final boolean isHlsUrl(String url) {
        String semFragmento = StringsKt.substringBefore(url, '#', url);
        String limpa = StringsKt.trim(StringsKt.substringBefore(semFragmento, '?', semFragmento)).toString();

        if (!StringsKt.endsWith(limpa, ".m3u8", true)) {
            if (!StringsKt.contains(url, "m3u8", true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * HLS URLs get an explicit MIME type so the HLS source is used even without a ".m3u8"
     * extension. Other URLs leave the type to be inferred from the URI.
     */
    private final MediaItem criarMediaItemCompat(String url) {
        if (isHlsUrl(url)) {
            return new MediaItem.Builder().setUri(url).setMimeType("application/x-mpegURL").build();
        } else {
            return MediaItem.fromUri(url);
        }
    }

    // Downloads a plain M3U playlist and returns its first playable entry, resolved against the playlist URL
    private final String resolverM3uCompat(String playlistUrl) {
        // Anything that is not a plain M3U URL is returned unchanged.
        if (!isPlainM3uUrl(playlistUrl)) {
            return playlistUrl;
        }
        try {
            Request request = new Request.Builder().url(playlistUrl).header("User-Agent", "Mozilla/5.0 (Linux; Android) StreamBox").header("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*").build();
            // A blocking network call, which is why this method runs only on the worker thread
            // from prepararStreamCompat.
            Response response = getHttp().newCall(request).execute();
            Throwable primaryError = null;
            try {
                // A missing body counts as empty, which falls back to the playlist URL below.
                ResponseBody body = response.body();
                String bruto = null;
                if (body != null) {
                    bruto = body.string();
                }
                if (bruto == null) {
                    bruto = "";
                }
                String urlResolvida;
                if (response.isSuccessful() && !StringsKt.isBlank(bruto)) {
                    // Each line is trimmed, and blank lines and "#" directives are skipped. The
                    // first line that starts with "http", ends in ".m3u8" or ".ts", or contains
                    // "/" is chosen.
                    Iterator iterator = SequencesKt.map(StringsKt.lineSequence(bruto), new Function1<String, String>() {
                        @Override
                        public final String invoke(String it) {
                            return StringsKt.trim(it).toString();
                        }
                    }).iterator();
                    String playable = null;
                    while (iterator.hasNext()) {
                        String linha = (String) iterator.next();
                        if (StringsKt.isBlank(linha) || StringsKt.startsWith(linha, "#", false)) {
                            continue;
                        }
                        if (StringsKt.startsWith(linha, "http", true) || StringsKt.endsWith(linha, ".m3u8", true)
                                || StringsKt.endsWith(linha, ".ts", true) || StringsKt.contains(linha, "/", false)) {
                            playable = linha;
                            break;
                        }
                    }
                    urlResolvida = playable != null ? playable : "";
                    if (!StringsKt.contains(urlResolvida, "://", false)) {
                        if (!StringsKt.isBlank(urlResolvida)) {
                            urlResolvida = new URI(playlistUrl).resolve(urlResolvida).toString();
                        } else {
                            urlResolvida = playlistUrl;
                        }
                    }
                } else {
                    urlResolvida = playlistUrl;
                }
                return urlResolvida;
            } catch (Throwable scfin) {
                primaryError = scfin;
                throw scfin;
            } finally {
                CloseableKt.closeFinally(response, primaryError);
            }
        } catch (Exception e) {
            return playlistUrl;
        }
    }

    /**
     * The name comes from the displayed text, which is the intent's "nome", while the URL, logo
     * and id reflect any session override.
     */
    private final Intent buildResultIntent() {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("url", streamUrlAtual);
        resultIntent.putExtra("nome", txtNome.getText().toString());
        resultIntent.putExtra("logo", logoCanalAtual);
        resultIntent.putExtra("stream_id", streamAtualId);
        return resultIntent;
    }

    /**
     * Blocks further playback first, so pending UI callbacks back out. It then cancels all
     * scheduled work, removes the player from the session manager, and stops, clears and releases
     * it. If that throws, playerReady is still cleared so nothing uses the player again. It
     * finishes without setting a result.
     */
    private final void releaseForExternalPlayer() {
        lifecyclePlaybackAllowed = false;
        heartbeatHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (playerRetryRunnable != null) {
            handler.removeCallbacks(playerRetryRunnable);
        }
        playerRetryRunnable = null;
        try {
            if (playerReady) {
                PlayerSessionManager manager = PlayerSessionManager.instance;
                manager.forgetPlayer(player);
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
                player.release();
                playerReady = false;
            }
        } catch (Throwable th) {
            playerReady = false;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Hands the player back before finishing. That clears playerReady, so onDestroy does not
     * release a player the preview is about to reuse.
     */
    private final void finishWithResult() {
        returnPlayerToLivePreview();
        setResult(RESULT_OK, buildResultIntent());
        finish();
    }

    // Hands the player back to the live preview it was borrowed from
    private final void returnPlayerToLivePreview() {
        if (usingLiveHandoff && !returnedToLivePreview && playerReady) {
            returnedToLivePreview = true;
            lifecyclePlaybackAllowed = false;
            heartbeatHandler.removeCallbacksAndMessages(null);
            if (playerRetryRunnable != null) {
                handler.removeCallbacks(playerRetryRunnable);
            }
            playerRetryRunnable = null;

            try {
                if (playbackListener != null) {
                    player.removeListener(playbackListener);
                }
                playbackListener = null;
                playerView.setPlayer(null);
                PlayerSessionManager manager = PlayerSessionManager.instance;
                manager.queueSession(new PlayerSessionManager.PlayerSession(player, streamUrlAtual, StringsKt.isBlank(activePlayerUrl) ? streamUrlAtual : activePlayerUrl, nomeCanalAtual, logoCanalAtual, streamAtualId));
                playerReady = false;
            } catch (Throwable th) {
                returnedToLivePreview = false;
            }
        }
    }

    /**
     * Shows the EPG bars and scrims and restarts the 7 s hide timer, so repeated calls keep the
     * overlay up.
     */
    private final void mostrarOverlay() {
        overlayVisible = true;
        epgTop.setVisibility(View.VISIBLE);
        epgBottom.setVisibility(View.VISIBLE);
        playerTopScrim.setVisibility(View.VISIBLE);
        playerBottomScrim.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 7000);
    }

    /**
     * Hides the overlay and cancels any pending hide.
     */
    private final void esconderOverlay() {
        overlayVisible = false;
        epgTop.setVisibility(View.GONE);
        epgBottom.setVisibility(View.GONE);
        playerTopScrim.setVisibility(View.GONE);
        playerBottomScrim.setVisibility(View.GONE);
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Runs on the main thread from heartbeatRunnable. It keeps only the hex digits of the stored
     * MAC, uppercased, so "aa:bb-cc" becomes "AABBCC". It sends nothing when the result is blank
     * or the user load throws.
     */
    private final void enviarHeartbeat() {
        String macLimpo = "";
        try {
            Map dados = new UserDatabase(this).loadUser();
            String string = dados == null ? null : (String) dados.get("mac");
            if (string == null) {
                string = "";
            }
            macLimpo = new Regex("[^A-Fa-f0-9]").replace(string, "").toUpperCase(Locale.ROOT);
        } catch (Exception e) {
        }
        if (StringsKt.isBlank(macLimpo)) {
            return;
        }
        // isPlaying is read here on the main thread and passed into the worker as a final value. A
        // throw counts as not playing.
        boolean playing = false;
        try {
            if (player.isPlaying()) {
                playing = true;
            }
        } catch (Exception e) {
            playing = false;
        }
        final String macFinal = macLimpo;
        final boolean playingFinal = playing;
        // The POST runs on a new background thread and every failure is silently ignored. The
        // response is closed without reading the body. Position and duration are always "0", and
        // the app version falls back to "-".
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                try {
                    String versao = "-";
                    FormBody.Builder formBuilder = new FormBody.Builder()
                            .add("mac", macFinal)
                            .add("device_type", TvDeviceDetector.getDeviceTypeName(PlayerActivityTv.this))
                            .add("content_type", "live")
                            .add("content_title", StringsKt.isBlank(nomeCanalAtual) ? "Canal ao vivo" : nomeCanalAtual)
                            .add("content_logo", logoCanalAtual)
                            .add("content_url", streamUrlAtual)
                            .add("position_ms", "0")
                            .add("duration_ms", "0")
                            .add("is_playing", playingFinal ? "1" : "0")
                            .add("app_screen", "PlayerActivityTv");
                    try {
                        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        if (versionName != null) {
                            versao = versionName;
                        }
                    } catch (Exception e) {
                    }
                    FormBody body = formBuilder.add("app_version", versao).build();
                    Request request = new Request.Builder()
                            .url(PanelApi.getHeartbeatUrl())
                            .post(body)
                            .build();

                    getHttp().newCall(request).execute().close();
                } catch (Exception e) {
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Loads a URL only if playback is allowed, the activity is alive and it owns the player. The
     * old item is stopped and cleared before the new one is set and prepared. Autoplay defaults to
     * true, and an exception only hides the spinner.
     */
    private final void iniciarPlaybackDireto(String url) {
        if (lifecyclePlaybackAllowed && !isFinishing() && !isDestroyed() && playerReady) {
            try {
                activePlayerUrl = url;
                player.stop();
                player.clearMediaItems();
                player.setMediaItem(criarMediaItemCompat(url));
                player.prepare();
                player.setPlayWhenReady(getSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true));
            } catch (Exception e) {
                imgLoading.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hides the spinner, clears every pending handler callback (including the hide timer and any
     * queued retry) and posts an overlay show. The first two errors since READY each schedule a
     * reload of streamUrlAtual 1.4 s later. The third shows the unavailable message: error → retry
     * 1, error → retry 2, error → message.
     */
    private final void tratarErroPlayer() {
        if (!isFinishing() && !isDestroyed() && playerReady && lifecyclePlaybackAllowed) {
            imgLoading.setVisibility(View.GONE);
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    mostrarOverlay();
                }
            });
            if (!isFinishing() && !isDestroyed() && playerReady) {
                if (playerErrorRetryCount >= 2) {
                    txtAgora.setText("AGORA: canal indisponivel no momento");
                    txtProx.setText("Tente outro canal ou tente novamente depois");
                    atualizarBarraEpg(0.0f);
                } else {
                    playerErrorRetryCount++;
                    if (playerRetryRunnable != null) {
                        handler.removeCallbacks(playerRetryRunnable);
                    }
                    playerRetryRunnable = new Runnable() {
                        @Override
                        public final void run() {
                            if (!isFinishing() && !isDestroyed() && playerReady && lifecyclePlaybackAllowed) {
                                try {
                                    imgLoading.setVisibility(View.VISIBLE);
                                    player.stop();

                                    player.clearMediaItems();
                                    iniciarPlaybackDireto(streamUrlAtual);
                                } catch (Exception e) {
                                    imgLoading.setVisibility(View.GONE);
                                }
                            }
                        }
                    };
                    handler.postDelayed(playerRetryRunnable, 1400L);
                }
            }
        }
    }

    /**
     * Back behaves like the on-screen back button: hand back, set the result, finish.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Stops retries and heartbeats and pauses playback. The media item is kept, so a plain pause
     * can simply resume.
     */
    @Override
    protected void onPause() {
        lifecyclePlaybackAllowed = false;
        if (playerRetryRunnable != null) {
            handler.removeCallbacks(playerRetryRunnable);
        }
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        try {
            if (playerReady) {
                player.setPlayWhenReady(false);
                player.pause();
            }
        } catch (Throwable th) {
        }
        super.onPause();
    }

    /**
     * Also stops the player and clears its media, so the next onResume sees zero items and
     * prepares the stream again.
     */
    @Override
    protected void onStop() {
        lifecyclePlaybackAllowed = false;
        if (playerRetryRunnable != null) {
            handler.removeCallbacks(playerRetryRunnable);
        }
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        try {
            if (playerReady) {
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
            }
        } catch (Throwable th) {
        }
        super.onStop();
    }

    /**
     * The first resume, right after onCreate, only restarts the heartbeat. Later resumes reload
     * the stream when onStop cleared it, or otherwise reapply the autoplay preference.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean returningFromBackground = hasEnteredForeground;

        hasEnteredForeground = true;
        lifecyclePlaybackAllowed = true;
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        heartbeatHandler.postDelayed(heartbeatRunnable, 1500L);
        if (returningFromBackground && playerReady && !StringsKt.isBlank(streamUrlAtual)) {
            try {
                if (player.getMediaItemCount() == 0) {
                    prepararStreamCompat(streamUrlAtual);
                } else {
                    player.setPlayWhenReady(getSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true));
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Reapplies full-screen each time the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            FullscreenHelper.INSTANCE.applyForActivity(this);
        }

    }

    /**
     * Clears the static reference only if it is this instance, and cancels both handlers. The
     * player is released only while still owned; after a hand-back or external release,
     * playerReady is false and it is left alone.
     */
    @Override
    protected void onDestroy() {
        Reference<PlayerActivityTv> reference = activeInstance;
        if ((reference == null ? null : reference.get()) == this) {
            activeInstance = null;
        }
        handler.removeCallbacksAndMessages(null);
        heartbeatHandler.removeCallbacksAndMessages(null);
        try {
            if (playerReady) {
                PlayerSessionManager manager = PlayerSessionManager.instance;
                manager.forgetPlayer(player);
                if (playbackListener != null) {
                    player.removeListener(playbackListener);
                }
                playbackListener = null;
                player.release();
                playerReady = false;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Static entry point that forwards to the Companion.
     */
    public static final void stopPlaybackForEmulator() {
        Companion.stopPlaybackForEmulator();
    }

    /**
     * Holder for the static-style API. The public constructor taking DefaultConstructorMarker is
     * what the static Companion field uses.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Does nothing when no live instance is registered. Otherwise the release is posted to
         * that activity's UI thread, where the player is used.
         */
        public final void stopPlaybackForEmulator() {
            Reference<PlayerActivityTv> reference = activeInstance;
            final PlayerActivityTv activity = reference == null ? null : reference.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        activity.releaseForExternalPlayer();
                    }
                });
            }

        }
    }
}

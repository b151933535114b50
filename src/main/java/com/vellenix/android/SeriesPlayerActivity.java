/*
 * Plays a series' episodes full screen with an ExoPlayer, taking the playlist, titles, start index
 * and series details from the launching intent. onCreate binds the views and calls setupPlayer,
 * which builds the player and starts three main-thread loops: a 900 ms progress loop that updates
 * the seek bar and saves resume data, a 2.5 s watchdog that reloads a stream stuck buffering, and
 * a 10 s heartbeat loop. Resume positions, finished flags and durations live in the "series_cache"
 * preferences keyed by stream URL. The last episode per series is keyed by a hash of the series
 * name. Controls appear on taps or D-pad keys and auto-hide after 5 s unless a hold or a seek-bar
 * drag is active.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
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

import com.bumptech.glide.request.RequestOptions;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.concurrent.ThreadsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

public final class SeriesPlayerActivity extends Activity {

   public static final Companion Companion = new Companion();

   /**
    * Incremented by each startTicker call and by onDestroy; a ticker runnable keeps going only
    * while the value it captured still equals this one, so older loops stop on their next tick.
    */
   private int tickerGeneration;
   /**
    * Elapsed-realtime moment the position was last seen moving, or the stream was last reloaded;
    * the stall check measures from here.
    */
   private long lastPlayTime;
   /**
    * When the ticker last sampled the position; a new sample is taken only after more than 2.5 s.
    */
   private long lastPollTime;
   /**
    * Position in milliseconds at the last ticker sample.
    */
   private long lastPosition;
   /**
    * Position of the last throttled save; -1 means none yet for this episode, which makes the
    * distance check pass so the next save goes through.
    */
   private long lastSavedPosition = -1L;
   private long lastSaveTime;
   /**
    * The pending auto-hide runnable, kept so a new schedule can cancel it before posting another.
    */
   private Runnable hideRunnable;
   /**
    * Elapsed-realtime deadline before which the controls may not auto-hide; holdControls only ever
    * moves it later.
    */
   private long controlsHoldUntil;
   /**
    * True while the user drags the seek bar; auto-hide waits until it is cleared.
    */
   private boolean seeking;
   private boolean subtitlesEnabled;
   private ExoPlayer player;
   private DefaultTrackSelector trackSelector;
   private ArrayList<String> playlist;
   private ArrayList<String> titles;
   private int episodeIndex;
   private SharedPreferences prefs;
   private boolean controlsVisible;
   private PlayerView playerView;
   private ImageButton btnPlayPause;
   private ImageButton btnBack;
   private ImageButton btnForward;
   private ImageButton btnFavorite;
   private ImageButton btnSubtitle;
   private TextView txtTitle;
   private ImageButton btnTopBack;
   private ImageView imgLoading;
   private ImageView imgLoadingBackdrop;
   private View loadingBackdropScrim;
   private View loadingContentPanel;
   /**
    * Set when the overlay fade starts, so the fade runs once per episode; resetLoadingOverlay
    * clears it.
    */
   private boolean loadingHidden;
   private ImageButton btnRewind15;
   private ImageButton btnForward15;
   private LinearLayout barraPlayer;
   private SeekBar seekBar;
   private TextView txtCurrentTime;
   private TextView txtTotalTime;
   private CatalogRepository iptvRepo;
   private ImageView imgCoverBarra;
   private TextView txtSerieNomeBarra;
   private TextView txtEpisodioBarra;
   private String backdropUrl = "";
   /**
    * Stream URL after host rewriting; the resume, duration and finished entries in preferences are
    * keyed by it.
    */
   private String currentUrl = "";
   private final Handler progressHandler = new Handler(Looper.getMainLooper());
   private final Handler statusHandler = new Handler(Looper.getMainLooper());
   private final Handler hideHandler = new Handler(Looper.getMainLooper());
   private String serieName = "";
   /**
    * Name used for catalog lookups and watched marks; onCreate sets it to the display name when
    * the intent has none.
    */
   private String serieLookupName = "";
   private String coverUrl = "";
   /**
    * Season and episode numbers from the intent; -1 means unknown and shows as "?" in the bar.
    */
   private int season = -1;
   private int episode = -1;
   /**
    * Title passed for the starting episode; blank means the titles list entry is used instead.
    */
   private String episodeTitle = "";
   private final Handler tickerHandler = new Handler(Looper.getMainLooper());
   private final OkHttpClient httpClient;
   private final RequestOptions coverOptions;

   public static final class Companion {
      private Companion() {
      }
   }

   public SeriesPlayerActivity() {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      TimeUnit unit = TimeUnit.SECONDS;
      // Connect and read timeouts of 7 s and 10 s; this single client serves the heartbeats, the
      // poster search and the host lookup.
      this.httpClient = builder.connectTimeout(7L, unit).readTimeout(10L, unit).build();
      // Cover images get 24 px rounded corners, no fade-in and a software bitmap config.
      this.coverOptions = (RequestOptions)((RequestOptions)((RequestOptions)(new RequestOptions())
         .transform(new RoundedCorners(24))).dontAnimate()).disallowHardwareConfig();
   }

   /**
    * Package-visible so ReportTask can post heartbeats on the same client.
    */
   final OkHttpClient getHttpClient() {
      return this.httpClient;
   }

   /**
    * Runs on buffering; brings back only the spinner and the content panel at full opacity, not
    * the backdrop, and cancels any fade still running on the panel.
    */
   private final void showLoadingOverlay() {
      this.imgLoading.setVisibility(0);
      this.loadingContentPanel.animate().cancel();
      this.loadingContentPanel.setAlpha(1.0F);
      this.loadingContentPanel.setVisibility(0);
   }

   private final void hideLoadingOverlay() {
      // Fades backdrop, scrim and panel to transparent over 320 ms and then sets each one GONE;
      // the flag turns repeat calls from the first-frame callback and the ready checks into
      // no-ops.
      if(!this.loadingHidden) {
         this.loadingHidden = true;
         this.imgLoading.setVisibility(8);
         Iterator iterator = CollectionsKt.listOf(new View[]{this.imgLoadingBackdrop, this.loadingBackdropScrim, this.loadingContentPanel}).iterator();

         while(iterator.hasNext()) {
            View view = (View)iterator.next();
            view.animate().cancel();
            view.animate().alpha(0.0F).setDuration(320L).withEndAction(() -> {
               hideView(view);
            }).start();
         }
      }
   }

   private static final void hideView(View view) {
      view.setVisibility(8);
   }

   /**
    * Used once the overlay was already dismissed and playback is ready again: it hides the spinner
    * and fades only the panel over 180 ms, leaving the backdrop as it is.
    */
   private final void fadeOutLoadingPanel() {
      this.imgLoading.setVisibility(8);
      View panel = this.loadingContentPanel;
      panel.animate().cancel();
      SeriesPlayerActivity activity = this;
      panel.animate().alpha(0.0F).setDuration(180L).withEndAction(() -> {
         hideLoadingPanel(activity);
      }).start();
   }

   private static final void hideLoadingPanel(SeriesPlayerActivity activity) {
      activity.loadingContentPanel.setVisibility(8);
   }

   /**
    * A tap on the video toggles the controls; showing them also moves focus to play/pause.
    */
   private static final void onPlayerViewClick(SeriesPlayerActivity activity, View view) {
      if(activity.controlsVisible) {
         activity.setControlsVisible(false);
      } else {
         activity.showControlsAndHide(true);
      }
   }

   private static final void onBackClick(SeriesPlayerActivity activity, View view) {
      activity.finish();
   }

   private static final void onPlayPauseClick(SeriesPlayerActivity activity, View view) {
      activity.togglePlayPause();
      activity.showControlsAndHide(true);
   }

   /**
    * Seek buttons pass false, so focus stays where it is instead of moving to play/pause.
    */
   private static final void onRewindClick(SeriesPlayerActivity activity, View view) {
      activity.seekBack();
      activity.showControlsAndHide(false);
   }

   private static final void onForwardSeekClick(SeriesPlayerActivity activity, View view) {
      activity.seekForward();
      activity.showControlsAndHide(false);
   }

   private static final void onPreviousClick(SeriesPlayerActivity activity, View view) {
      activity.playPreviousEpisode();
      activity.showControlsAndHide(true);
   }

   private static final void onNextClick(SeriesPlayerActivity activity, View view) {
      activity.playNextEpisode();
      activity.showControlsAndHide(true);
   }

   private static final void onFavoriteClick(SeriesPlayerActivity activity, View view) {
      activity.toggleFavorite();
      activity.showControlsAndHide(true);
   }

   private static final void onSubtitleClick(View view) {
   }

   /**
    * Auto-hide is allowed only when no seek-bar drag is active and the hold deadline has passed.
    */
   private final boolean canAutoHideControls() {
      long now = SystemClock.elapsedRealtime();
      if(this.seeking) {
         return false;
      }
      return now >= this.controlsHoldUntil;
   }

   private final void updateTitleViews() {
      // Non-positive season or episode numbers render as "?".
      String seasonText = this.season > 0 ? String.valueOf(this.season) : "?";
      String episodeText = this.episode > 0 ? String.valueOf(this.episode) : "?";
      String rawTitle = this.episodeTitle;
      // A blank intent title falls back to the titles list entry at the current index, then to an
      // empty string.
      if(StringsKt.isBlank(rawTitle)) {
         rawTitle = (String)CollectionsKt.getOrNull(this.titles, this.episodeIndex);
         if(rawTitle == null) {
            rawTitle = "";
         }
      }

      String cleanTitle = this.cleanEpisodeTitle(rawTitle);
      this.txtTitle.setText(this.serieName);

      try {
         TextView episodeLabel = (TextView)this.findViewById(R.id.txtEpisodeTitle);
         if(episodeLabel != null) {
            String label = this.episodeTitle;
            // This label shows the intent title as given, not the cleaned one, and a placeholder
            // when it is blank.
            episodeLabel.setText(StringsKt.isBlank(label) ? "EPISÓDIO" : label);
         }
      } catch (Throwable ignored) {
      }

      String barText;
      // Example: season 2, episode 5 and cleaned title "Pilot" give "Temporada: 2 • Episódio: 5 •
      // Pilot"; an empty cleaned title drops the last part.
      if(cleanTitle.length() > 0) {
         barText = "Temporada: " + seasonText + " • Episódio: " + episodeText + " • " + cleanTitle;
      } else {
         barText = "Temporada: " + seasonText + " • Episódio: " + episodeText;
      }

      this.txtEpisodioBarra.setText(barText);
   }

   /**
    * Marks a stream finished: it sets the done flag, zeroes the resume position and records the
    * duration, then updates the watched-episode marks and the series' last-episode entries.
    */
   private final void markEpisodeDone(String url) {
      long duration = 0L;

      try {
         ExoPlayer exoPlayer = this.player;
         // Duration comes from the live player when there is one, else from the stored value; an
         // unknown player duration is negative and the coerce below stores it as 0.
         if(exoPlayer != null) {
            duration = exoPlayer.getDuration();
         } else {
            duration = this.prefs.getLong("series_dur_" + url, 0L);
         }
      } catch (Exception ignored) {
      }

      this.prefs.edit().putBoolean("series_done_" + url, true).putLong("series_pos_" + url, 0L).putLong("series_dur_" + url, RangesKt.coerceAtLeast(duration, 0L)).apply();
      this.saveWatchedEpisode();
      this.saveLastEpisode(url);
   }

   /**
    * Saves at once, with no throttle; pause, seeks and leaving the screen use it. Without a player
    * nothing is written.
    */
   private final void saveProgress() {
      String url = this.currentUrl;
      ExoPlayer exoPlayer = this.player;
      if(exoPlayer != null) {
         long position = exoPlayer.getCurrentPosition();
         ExoPlayer current = this.player;
         long duration;
         if(current != null) {
            duration = current.getDuration();
         } else {
            duration = 0L;
         }

         // Finished means at least 97% played; for a 3,600,000 ms episode the cutoff is 3,492,000
         // ms. A zero or unknown duration never counts as finished.
         boolean finished = duration > 0L && position >= 97L * duration / 100L;
         // A finished episode goes into the continue-watching list with position 0.
         long resumePosition = finished ? 0L : position;
         if(finished) {
            this.prefs.edit().putBoolean("series_done_" + url, true).putLong("series_pos_" + url, 0L).putLong("series_dur_" + url, duration).apply();
            this.saveWatchedEpisode();
         } else {
            this.prefs.edit().putLong("series_pos_" + url, position).putLong("series_dur_" + url, duration).putBoolean("series_done_" + url, false).apply();
         }

         // Recorded in both cases, so the series reopens on this episode.
         this.saveLastEpisode(url);

         try {
            // Save failures are swallowed so that pausing or leaving the screen is never
            // interrupted by them.
            this.iptvRepo.saveContinueWatching("series", this.serieLookupName, this.coverUrl, this.serieLookupName, "", resumePosition, true);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Called by the progress loop every 900 ms with a known duration. A stream already marked done
    * returns at once, so reaching 97% marks it done once and later ticks write nothing.
    */
   private final void saveProgressThrottled(long position, long duration) {
      String url = this.currentUrl;
      long now = SystemClock.elapsedRealtime();
      if(this.prefs.getBoolean("series_done_" + url, false)) {
         return;
      }

      if(duration > 0L) {
         this.prefs.edit().putLong("series_dur_" + url, duration).apply();
      }

      // Integer percentage: position 58,200 of 60,000 gives 97, so the stream is marked done and
      // no position is saved.
      if(duration > 0L && position * 100L / duration >= 97L) {
         this.markEpisodeDone(url);
         return;
      }

      long lastSaved = this.lastSavedPosition;
      // Skips the save while the position moved less than 1200 ms and less than 2000 ms passed
      // since the last save. At normal speed the position grows about 900 ms per tick, so two
      // ticks pass the distance test and a save lands about every second tick; a paused player
      // still saves once 2000 ms have passed.
      long distance = lastSaved < 0L ? Long.MAX_VALUE : Math.abs(position - lastSaved);
      if(distance < 1200L && now - this.lastSaveTime < 2000L) {
         return;
      }

      this.lastSavedPosition = position;
      this.lastSaveTime = now;
      this.prefs.edit().putLong("series_pos_" + url, position).putBoolean("series_done_" + url, false).apply();
      this.saveLastEpisode(url);

      try {
         // Applies the same 97% cutoff as saveProgress, so a finished stream is listed with
         // position 0.
         long resumePosition = duration > 0L && position >= duration * 97L / 100L ? 0L : position;
         this.iptvRepo.saveContinueWatching("series", this.serieLookupName, this.coverUrl, this.serieLookupName, "", resumePosition, true);
      } catch (Exception ignored) {
      }
   }

   /**
    * Jumps 15 s ahead, stopping 800 ms before the end when the duration is known. Example:
    * position 100,000 of 110,000 gives target 115,000, capped to 109,200; with an unknown duration
    * the target is used as is. Player errors are ignored.
    */
   private final void seekForward() {
      try {
         ExoPlayer exoPlayer = this.player;
         if(exoPlayer == null) {
            return;
         }

         long duration = exoPlayer.getDuration();
         long target = exoPlayer.getCurrentPosition() + 15000L;
         exoPlayer.seekTo(RangesKt.coerceAtLeast(duration > 0L ? RangesKt.coerceAtMost(target, duration - 800L) : target, 0L));
         // Saves right away and holds the controls for 1.2 s so they stay up after the jump.
         this.saveProgress();
         this.holdControls(1200L);
      } catch (Exception ignored) {
      }
   }

   /**
    * Stores the series' last URL, season, episode number and playlist index under keys derived
    * from the series name. The "season" key keeps the previously stored season when the current
    * one is unknown, while the "seasonnum" key takes the raw value, -1 included.
    */
   private final void saveLastEpisode(String url) {
      SharedPreferences.Editor editor = this.prefs.edit().putString(this.lastUrlKey(), url);
      String seasonKey = this.lastSeasonKey();
      int lastSeason = this.season;
      if(lastSeason <= 0) {
         lastSeason = this.prefs.getInt(this.lastSeasonKey(), -1);
      }

      editor.putInt(seasonKey, lastSeason).putInt(this.lastSeasonNumKey(), this.season).putInt(this.lastEpisodeNumKey(), this.episode).putInt(this.lastIndexKey(), this.episodeIndex).apply();
   }

   /**
    * Replaces any pending auto-hide with a fresh 5 s timer, so each interaction restarts the
    * countdown.
    */
   private final void scheduleHideControls() {
      Runnable runnable = this.hideRunnable;
      if(runnable != null) {
         this.hideHandler.removeCallbacks(runnable);
      }

      SeriesPlayerActivity activity = this;
      this.hideRunnable = () -> {
         hideControlsIfIdle(activity);
      };
      this.hideHandler.postDelayed(this.hideRunnable, 5000L);
   }

   /**
    * Builds a heartbeat from the stored user's mac, the playlist entry at the current index and
    * the player's position, duration and playing flag, then hands it to ReportTask. Nothing is
    * sent without a stored user, a mac or a playlist entry at the index.
    */
   private final void reportPlaybackStatus() {
      Map userData = (new UserDatabase(this)).loadUser();
      if(userData == null) {
         return;
      }

      String mac = (String)userData.get("mac");
      if(mac == null) {
         return;
      }

      // The reported URL is the playlist entry as given, not the rewritten currentUrl.
      String contentUrl = (String)CollectionsKt.getOrNull(this.playlist, this.episodeIndex);
      if(contentUrl == null) {
         return;
      }

      FormBody body = (new FormBody.Builder())
         .add("mac", mac)
         .add("content_type", "series")
         .add("content_title", this.serieName)
         .add("content_logo", this.coverUrl)
         .add("content_url", contentUrl)
         .add("position_ms", this.player != null ? String.valueOf(this.player.getCurrentPosition()) : "0")
         .add("duration_ms", this.player != null ? String.valueOf(this.player.getDuration()) : "0")
         .add("is_playing", this.player != null && this.player.isPlaying() ? "1" : "0")
         .add("app_screen", "SeriesPlayerActivity")
         .add("app_version", "1.0")
         .add("device_type", TvDeviceDetector.getDeviceTypeName(this)).build();
      // Kotlin thread(start = true, isDaemon = false, default loader, no name, default priority),
      // so the blocking POST runs off the main thread.
      ThreadsKt.thread(true, false, null, null, -1, new ReportTask(body, this));
   }

   /**
    * While a hold or a drag still blocks hiding, the same runnable checks again every 400 ms; once
    * allowed, it hides the bar and moves focus from the bar back to the player view.
    */
   private static final void hideControlsIfIdle(SeriesPlayerActivity activity) {
      if(!activity.canAutoHideControls()) {
         activity.hideHandler.postDelayed(activity.hideRunnable, 400L);
      } else {
         activity.setControlsVisible(false);
         activity.barraPlayer.clearFocus();
         activity.playerView.requestFocus();
      }
   }

   /**
    * Turns the series name into a stable key: trim, NFD-decompose, strip combining accents,
    * lowercase, then take the string hashCode. Example: "Café " and "cafe" both become "cafe" and
    * share one key.
    */
   private final String computeSeriesKey() {
      String normalized = Normalizer.normalize(StringsKt.trim(this.serieName).toString(), Normalizer.Form.NFD);
      String key = new Regex("\\p{InCombiningDiacriticalMarks}+").replace(normalized, "").toLowerCase(Locale.ROOT);
      return String.valueOf(key.hashCode());
   }

   /**
    * Gives a control button a rounded background that swaps between a resting and a focused
    * drawable. The later setColor and setStroke calls replace the first ones, so the resting look
    * is a dark translucent fill with a 1 px light outline; focused is translucent white with a 2
    * px white stroke.
    */
   private final void styleButton(View button) {
      button.setFocusable(false);
      button.setFocusableInTouchMode(false);
      GradientDrawable normal = new GradientDrawable();
      normal.setColor(0);
      normal.setCornerRadius(18.0F);
      normal.setStroke(0, 0);
      GradientDrawable focused = new GradientDrawable();
      focused.setColor(Color.parseColor("#33FFFFFF"));
      focused.setCornerRadius(18.0F);
      focused.setStroke(2, -1);
      normal.setColor(Color.parseColor("#22121212"));
      normal.setStroke(1, Color.parseColor("#40FFFFFF"));
      button.setBackground(normal);
      SeriesPlayerActivity activity = this;
      button.setOnFocusChangeListener((view, hasFocus) -> onButtonFocusChanged(focused, normal, activity, view, hasFocus));
   }

   /**
    * Loads the episode at episodeIndex: it resets the loading overlay, resolves the stream host
    * with a blocking network call and updates the titles. Then it sets the media item, seeks to
    * the saved resume point, prepares and starts. It touches views and the player, so it needs the
    * views bound and setupPlayer's player in place.
    */
   private final void loadEpisode() {
      // The overlay is reset only once its views exist.
      if(this.imgLoadingBackdrop != null) {
         this.resetLoadingOverlay();
      }

      if(this.imgLoading != null) {
         this.imgLoading.setVisibility(0);
      }

      try {
         TextView loadingTitle = (TextView)this.findViewById(R.id.txtLoadingTitle);
         String title = (String)CollectionsKt.getOrNull(this.titles, this.episodeIndex);
         if(title == null) {
            title = "";
         }

         // A blank list title falls back to the series name.
         loadingTitle.setText(StringsKt.isBlank(title) ? this.serieName : title);
      } catch (Throwable ignored) {
      }

      // episodeIndex must lie inside the playlist; get throws otherwise.
      String url = this.resolveStreamUrl(this.playlist.get(this.episodeIndex));
      this.currentUrl = url;
      this.updateTitleViews();
      long resumePosition;
      // Finished streams restart at 0; otherwise the last saved position is used, or 0 if none.
      if(this.prefs.getBoolean("series_done_" + url, false)) {
         resumePosition = 0L;
      } else {
         resumePosition = this.prefs.getLong("series_pos_" + url, 0L);
      }

      MapsKt.mapOf(TuplesKt.to("User-Agent", "Mozilla/5.0"), TuplesKt.to("Accept", "*/*"));
      MediaItem.Builder builder = (new MediaItem.Builder()).setUri(Uri.parse(url));
      String lowerUrl = url.toLowerCase(Locale.ROOT);
      // URLs containing ".mp4" are set to MP4; the rest get a type from mimeTypeFor, and with none
      // the player infers the format itself.
      if(StringsKt.contains(lowerUrl, ".mp4", false)) {
         builder.setMimeType("video/mp4");
      } else {
         String mimeType = this.mimeTypeFor(url);
         if(mimeType != null && mimeType.length() != 0) {
            builder.setMimeType(mimeType);
         }
      }

      MediaItem item = builder.build();
      ExoPlayer exoPlayer = this.player;
      if(exoPlayer != null) {
         // resetPosition true drops the previous episode's position; the seek below then applies
         // the resume point before prepare.
         exoPlayer.setMediaItem(item, true);
      }

      if(resumePosition > 0L) {
         exoPlayer = this.player;
         if(exoPlayer != null) {
            exoPlayer.seekTo(resumePosition);
         }
      }

      exoPlayer = this.player;
      if(exoPlayer != null) {
         exoPlayer.prepare();
      }

      exoPlayer = this.player;
      if(exoPlayer != null) {
         exoPlayer.setPlayWhenReady(true);
      }

      this.saveLastEpisode(url);
      this.refreshFavoriteIcon();
      this.showControlsAndHide(true);
      SeriesPlayerActivity activity = this;
      // After 1.2 s, hides the overlay if it is still showing and the player is already ready.
      this.playerView.postDelayed(() -> {
         hideLoadingIfReady(activity);
      }, 1200L);
   }

   /**
    * Swaps the background on focus and keeps the controls up while a button is focused, without
    * moving focus.
    */
   private static final void onButtonFocusChanged(GradientDrawable focused, GradientDrawable normal, SeriesPlayerActivity activity, View view, boolean hasFocus) {
      view.setBackground(hasFocus ? focused : normal);
      if(hasFocus) {
         activity.showControlsAndHide(false);
      }
   }

   private static final void hideLoadingIfReady(SeriesPlayerActivity activity) {
      if(!activity.loadingHidden) {
         ExoPlayer exoPlayer = activity.player;
         // State 3 is Player.STATE_READY.
         if(exoPlayer != null && exoPlayer.getPlaybackState() == 3) {
            activity.hideLoadingOverlay();
         }
      }
   }

   private final void enableFullscreen() {
      FullscreenHelper.INSTANCE.hideActivityBars(this);
   }

   /**
    * Sends a heartbeat now and every 10 s after; the runnable re-posts itself until onDestroy
    * clears the handler.
    */
   private final void startStatusLoop() {
      this.statusHandler.post(new Runnable() {
         @Override
         public void run() {
            SeriesPlayerActivity.this.reportPlaybackStatus();
            SeriesPlayerActivity.this.statusHandler.postDelayed(this, 10000L);
         }
      });
   }

   /**
    * Disables the text track type (3) whenever subtitles are off; player errors are ignored.
    */
   private final void updateTextTrackState() {
      try {
         ExoPlayer exoPlayer = this.player;
         if(exoPlayer != null) {
            exoPlayer.setTrackSelectionParameters(
               exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(3, !this.subtitlesEnabled)
                  .build());
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Every 900 ms it shows percentage progress and both times and feeds saveProgressThrottled.
    * Example: 45,000 of 90,000 ms sets the bar to 50. With no known duration only the current time
    * shows, the total reads "--:--" and nothing is saved.
    */
   private final void startProgressLoop() {
      this.progressHandler.post(new Runnable() {
         @Override
         public void run() {
            ExoPlayer exoPlayer = SeriesPlayerActivity.this.player;
            if(exoPlayer != null) {
               SeriesPlayerActivity activity = SeriesPlayerActivity.this;
               long duration = exoPlayer.getDuration();
               long position = exoPlayer.getCurrentPosition();
               if(duration > 0L) {
                  activity.seekBar.setProgress(RangesKt.coerceIn((int)(100L * position / duration), 0, 100));
                  activity.txtCurrentTime.setText(activity.formatTime(position));
                  activity.txtTotalTime.setText(activity.formatTime(duration));
                  activity.saveProgressThrottled(position, duration);
               } else {
                  activity.txtCurrentTime.setText(activity.formatTime(position));
                  activity.txtTotalTime.setText("--:--");
               }
            }

            SeriesPlayerActivity.this.progressHandler.postDelayed(this, 900L);
         }
      });
   }

   /**
    * Uses the intent cover when given; otherwise it looks up a poster by series name on a
    * background thread and posts the result through hideHandler, because Glide loads into views on
    * the main thread.
    */
   private final void loadCoverArt() {
      if(this.coverUrl.length() > 0) {
         RequestBuilder request = Glide.with(this).load(this.coverUrl).apply(this.coverOptions);
         request.into(this.imgCoverBarra);
         return;
      }

      Function0 task = new Function0() {
         private final void invoke_2() {
            SeriesPlayerActivity activity = SeriesPlayerActivity.this;
            String poster = activity.fetchTmdbPoster(activity.serieName);
            activity.hideHandler.post(() -> {
               loadCoverInto(poster, activity);
            });
         }

         @Override
         public Object invoke() {
            this.invoke_2();
            return Unit.INSTANCE;
         }
      };
      ThreadsKt.thread(true, false, null, null, -1, task);
   }

   /**
    * Stores the found poster as coverUrl, so later favorites and continue-watching saves use it;
    * without one a stock image is shown.
    */
   private static final void loadCoverInto(String poster, SeriesPlayerActivity activity) {
      if(poster == null) {
         poster = "";
      }

      activity.coverUrl = poster;
      if(poster.length() > 0) {
         RequestBuilder request = Glide.with(activity).load(poster).apply(activity.coverOptions);
         request.into(activity.imgCoverBarra);
      } else {
         activity.imgCoverBarra.setImageResource(android.R.drawable.ic_menu_report_image);
      }
   }

   /**
    * The favorite name falls back from the series name to the list title at the current index,
    * then to the URL. The repository returns the new state, which picks the star icon.
    */
   private final void toggleFavorite() {
      String url = this.currentUrl;
      String name = this.serieName;
      if(StringsKt.isBlank(name)) {
         name = (String)CollectionsKt.getOrNull(this.titles, this.episodeIndex);
         if(name == null) {
            name = url;
         }
      }

      boolean favorite = this.iptvRepo.toggleFavorite("series", name, this.coverUrl, url, "Séries");
      this.btnFavorite.setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
   }

   /**
    * Favorites are looked up by the current stream URL.
    */
   private final void refreshFavoriteIcon() {
      String url = this.currentUrl;
      boolean favorite = this.iptvRepo.isFavorite("series", url);
      this.btnFavorite.setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
   }

   /**
    * Pausing also saves progress at once; resuming does not.
    */
   private final void togglePlayPause() {
      ExoPlayer exoPlayer = this.player;
      if(exoPlayer != null) {
         if(exoPlayer.isPlaying()) {
            exoPlayer.pause();
            this.btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            this.saveProgress();
         } else {
            exoPlayer.play();
            this.btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
         }
      }
   }

   /**
    * Hidden controls use INVISIBLE (4), not GONE, so they keep their space in the layout.
    */
   private final void setControlsVisible(boolean visible) {
      this.barraPlayer.setVisibility(visible ? 0 : 4);
      this.btnTopBack.setVisibility(visible ? 0 : 4);
      this.controlsVisible = visible;
   }

   /**
    * Jumps 15 s back, floored at 0; for example 9,000 ms goes to 0.
    */
   private final void seekBack() {
      try {
         ExoPlayer exoPlayer = this.player;
         if(exoPlayer == null) {
            return;
         }

         exoPlayer.seekTo(RangesKt.coerceAtLeast(exoPlayer.getCurrentPosition() - 15000L, 0L));
         this.saveProgress();
         this.holdControls(1200L);
      } catch (Exception ignored) {
      }
   }

   /**
    * Does nothing on the last episode. Otherwise it marks the current stream done, moves to the
    * next index and, when known, the next episode number. It resets the throttle state so the new
    * episode's first save is not skipped.
    */
   private final void playNextEpisode() {
      if(this.playlist.isEmpty()) {
         return;
      }

      if(this.episodeIndex + 1 >= this.playlist.size()) {
         return;
      }

      this.markEpisodeDone(this.currentUrl);
      this.episodeIndex++;
      if(this.episode > 0) {
         ++this.episode;
      }
      // The intent's title names the first episode; the titles list names this one.
      this.episodeTitle = "";

      this.lastSavedPosition = -1L;
      this.lastSaveTime = 0L;
      this.loadEpisode();
   }

   /**
    * At a later index, going back clears the current stream's resume position without marking it
    * done, so it starts over next time, then loads the previous index.
    */
   private final void playPreviousEpisode() {
      if(this.playlist.isEmpty()) {
         return;
      }

      if(this.episodeIndex - 1 < 0) {
         // First episode: restart it instead of moving back
         try {
            ExoPlayer exoPlayer = this.player;
            if(exoPlayer != null) {
               exoPlayer.seekTo(0L);
            }

            this.saveProgress();
         } catch (Exception ignored) {
         }
         return;
      }

      String url = this.currentUrl;
      this.prefs.edit().putLong("series_pos_" + url, 0L).apply();
      this.episodeIndex--;
      if(this.episode > 0) {
         --this.episode;
      }
      this.episodeTitle = "";

      this.lastSavedPosition = -1L;
      this.lastSaveTime = 0L;
      this.loadEpisode();
   }

   /**
    * Extends the no-auto-hide deadline and never shortens it. Example: a seek-bar touch at t holds
    * until t+60 s; releasing at t+5 s asks for t+6 s, so t+60 s remains.
    */
   private final void holdControls(long delayMs) {
      long until = SystemClock.elapsedRealtime() + delayMs;
      if(until > this.controlsHoldUntil) {
         this.controlsHoldUntil = until;
      }
   }

   /**
    * Blocking HTTP, run from loadCoverArt's background thread. It searches TV shows by the
    * trimmed, URL-encoded name and builds an image URL from the first result's poster path, or its
    * backdrop path when the poster is empty. It returns null on an empty body, no results, no path
    * or any error.
    */
   private final String fetchTmdbPoster(String name) {
      String posterUrl = null;

      try {
         String url = "https://api.themoviedb.org/3/search/tv?api_key=YOUR_TMDB_API_KEY&query="
            + URLEncoder.encode(StringsKt.trim(name).toString(), "UTF-8") + "&language=pt-BR";
         Request request = (new Request.Builder()).url(url).get().build();
         Response response = this.httpClient.newCall(request).execute();
         ResponseBody body = response.body();
         String path = "";
         String json;
         if(body == null || (json = body.string()) == null) {
            json = "";
         }

         // The body was already read into a string, so the response can be closed before parsing.
         response.close();
         if(StringsKt.isBlank(json)) {
            return null;
         }

         JSONArray results = new JSONObject(json).optJSONArray("results");
         if(results == null) {
            return null;
         }

         if(results.length() <= 0) {
            return null;
         }

         JSONObject first = results.optJSONObject(0);
         if(first == null) {
            return null;
         }

         String poster = first.optString("poster_path", "");
         String backdrop = first.optString("backdrop_path", "");
         if(poster.length() > 0) {
            path = poster;
         } else if(backdrop.length() > 0) {
            path = backdrop;
         }

         if(path.length() != 0) {
            posterUrl = "https://image.tmdb.org/t/p/w500" + path;
         }
      } catch (Exception ignored) {
      }

      return posterUrl;
   }

   /**
    * Restores the full overlay for a new episode: it clears the hidden flag, cancels running fades
    * and makes backdrop, scrim, panel and spinner opaque and visible. The backdrop image falls
    * back to the cover; with neither, the backdrop is opaque black.
    */
   private final void resetLoadingOverlay() {
      this.loadingHidden = false;
      Iterator iterator = CollectionsKt.listOf(new View[]{this.imgLoadingBackdrop, this.loadingBackdropScrim, this.loadingContentPanel}).iterator();

      while(iterator.hasNext()) {
         ((View)iterator.next()).animate().cancel();
      }

      this.imgLoadingBackdrop.setAlpha(1.0F);
      this.loadingBackdropScrim.setAlpha(1.0F);
      this.loadingContentPanel.setAlpha(1.0F);
      this.imgLoadingBackdrop.setVisibility(0);
      this.loadingBackdropScrim.setVisibility(0);
      this.loadingContentPanel.setVisibility(0);
      this.imgLoading.setVisibility(0);
      String backdrop = this.backdropUrl;
      if(StringsKt.isBlank(backdrop)) {
         backdrop = this.coverUrl;
      }

      if(StringsKt.isBlank(backdrop)) {
         this.imgLoadingBackdrop.setImageDrawable(null);
         this.imgLoadingBackdrop.setBackgroundColor(-16777216);
      } else {
         RequestBuilder request = (RequestBuilder)((RequestBuilder)((RequestBuilder)Glide.with(this)
            .load(backdrop).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).centerInside()).dontAnimate();
         request.into(this.imgLoadingBackdrop);
      }
   }

   /**
    * Returns the intent episode title if not blank, else a non-blank list title at the current
    * index, else an empty string.
    */
   private final String currentEpisodeTitle() {
      String result = "";

      try {
         String title = this.episodeTitle;
         if(StringsKt.isBlank(title)) {
            title = null;
         }

         if(title == null) {
            String candidate = (String)CollectionsKt.getOrNull(this.titles, this.episodeIndex);
            String fallback = null;
            if(candidate != null && !StringsKt.isBlank(candidate)) {
               fallback = candidate;
            }

            if(fallback != null) {
               result = fallback;
            }
         } else {
            result = title;
         }
      } catch (Exception ignored) {
      }

      return result;
   }

   /**
    * Picks a MIME type from substrings of the lower-cased URL; the first match in this order wins,
    * so a URL containing both ".m3u8" and ".ts" is treated as HLS. Returns null when nothing
    * matches.
    */
   private final String mimeTypeFor(String url) {
      String lowerUrl = url.toLowerCase(Locale.ROOT);
      String mimeType = null;
      if(StringsKt.contains(lowerUrl, ".m3u8", false)) {
         mimeType = "application/x-mpegURL";
      } else if(StringsKt.contains(lowerUrl, ".mpd", false)) {
         mimeType = "application/dash+xml";
      } else if(StringsKt.contains(lowerUrl, ".ism", false) || StringsKt.contains(lowerUrl, ".isml", false)) {
         mimeType = "application/vnd.ms-sstr+xml";
      } else if(StringsKt.contains(lowerUrl, ".mp4", false) || StringsKt.contains(lowerUrl, ".m4v", false)) {
         mimeType = "video/mp4";
      } else if(StringsKt.contains(lowerUrl, ".mkv", false)) {
         mimeType = "video/x-matroska";
      } else if(StringsKt.contains(lowerUrl, ".webm", false)) {
         mimeType = "video/webm";
      } else if(StringsKt.contains(lowerUrl, ".ts", false)) {
         mimeType = "video/mp2t";
      } else if(StringsKt.contains(lowerUrl, ".avi", false)) {
         mimeType = "video/avi";
      } else if(StringsKt.contains(lowerUrl, ".mov", false)) {
         mimeType = "video/quicktime";
      } else if(StringsKt.contains(lowerUrl, ".flv", false)) {
         mimeType = "video/x-flv";
      } else if(StringsKt.contains(lowerUrl, ".3gp", false)) {
         mimeType = "video/3gpp";
      } else if(StringsKt.contains(lowerUrl, ".3g2", false)) {
         mimeType = "video/3gpp2";
      } else if(StringsKt.contains(lowerUrl, ".wmv", false)) {
         mimeType = "video/x-ms-wmv";
      }

      return mimeType;
   }

   /**
    * mm:ss with minutes not wrapped into hours: 3,725,000 ms is 3725 s, shown as "62:05".
    */
   private final String formatTime(long millis) {
      long totalSeconds = millis / 1000L;
      long minutes = totalSeconds / 60;
      long seconds = totalSeconds % 60;
      return String.format("%02d:%02d", minutes, seconds);
   }

   /**
    * Starts a 2.5 s watchdog that reloads the stream when it stays in buffering too long; the
    * generation counter lets a new call or onDestroy retire older loops.
    */
   private final void startTicker() {
      this.lastPlayTime = SystemClock.elapsedRealtime();
      this.lastPollTime = SystemClock.elapsedRealtime();
      this.lastPosition = 0L;
      final int generation = ++this.tickerGeneration;
      this.tickerHandler.post(new Runnable() {
         @Override
         public void run() {
            SeriesPlayerActivity activity = SeriesPlayerActivity.this;
            if(generation != activity.tickerGeneration) {
               return;
            }

            long now = SystemClock.elapsedRealtime();
            ExoPlayer exoPlayer = activity.player;
            int playbackState;
            if(exoPlayer != null) {
               try {
                  playbackState = exoPlayer.getPlaybackState();
               } catch (Exception e) {
                  playbackState = 0;
               }
            } else {
               playbackState = 0;
            }

            boolean buffering = playbackState == 2;
            long position = 0L;
            if(exoPlayer != null) {
               try {
                  position = exoPlayer.getCurrentPosition();
               } catch (Exception ignored) {
               }
            }

            // A gain of more than 300 ms between samples counts as playback and refreshes
            // lastPlayTime.
            if(now - activity.lastPollTime > 2500L) {
               if(position > activity.lastPosition + 300) {
                  activity.lastPlayTime = now;
               }

               activity.lastPosition = position;
               activity.lastPollTime = now;
            }

            // Stuck buffering for too long: reload the current stream
            if(buffering && now - activity.lastPlayTime > 12000L) {
               try {
                  String url = activity.currentUrl;
                  ExoPlayer current = activity.player;
                  if(current != null) {
                     current.stop();
                  }

                  current = activity.player;
                  if(current != null) {
                     current.clearMediaItems();
                  }

                  // The rebuilt item has no MIME type and restarts at the position read this tick.
                  // Example: buffering at 30,000 ms with no progress for over 12 s reloads at
                  // 30,000.
                  MediaItem item = MediaItem.fromUri(Uri.parse(url));
                  current = activity.player;
                  if(current != null) {
                     current.setMediaItem(item, position);
                  }

                  current = activity.player;
                  if(current != null) {
                     current.prepare();
                  }

                  current = activity.player;
                  if(current != null) {
                     current.setPlayWhenReady(true);
                  }

                  // Resets the stall clock, so another reload needs a further 12 s without
                  // progress.
                  activity.lastPlayTime = now;
               } catch (Exception ignored) {
               }
            }

            activity.tickerHandler.postDelayed(this, 2500L);
         }
      });
   }

   /**
    * Builds the player, starts the first episode, the progress loop and the watchdog, and wires
    * the state listener. onCreate calls it once, after all views are bound.
    */
   private final void setupPlayer() {
      // Small buffers: minimum 700 ms, maximum 4500 ms, playback starts after 250 ms buffered, or
      // after 600 ms following a rebuffer; time thresholds take priority over size.
      DefaultLoadControl loadControl = (new DefaultLoadControl.Builder()).setBufferDurationsMs(700, 4500, 250, 600).setPrioritizeTimeOverSizeThresholds(true).build();
      DefaultTrackSelector selector = new DefaultTrackSelector(this);
      this.trackSelector = selector;
      // Text tracks start disabled, prefer Portuguese and skip undetermined-language tracks.
      selector.setParameters(selector.buildUponParameters().setPreferredTextLanguage("pt").setSelectUndeterminedTextLanguage(false).setIgnoredTextSelectionFlags(0).setTrackTypeDisabled(3, true));
      // Every stream request sends a TV browser user agent and fixed headers, follows redirects
      // between http and https, and uses 15 s connect and 20 s read timeouts.
      DefaultHttpDataSource.Factory httpFactory = (new DefaultHttpDataSource.Factory())
         .setUserAgent("Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
         .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
         .setDefaultRequestProperties(MapsKt.mapOf(TuplesKt.to("User-Agent", "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"), TuplesKt.to("Accept", "*/*"), TuplesKt.to("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7"), TuplesKt.to("Connection", "keep-alive"), TuplesKt.to("Origin", "https://google.com"), TuplesKt.to("Referer", "https://google.com/"), TuplesKt.to("Range", "bytes=0-"), TuplesKt.to("Sec-Fetch-Dest", "video"), TuplesKt.to("Sec-Fetch-Mode", "no-cors"), TuplesKt.to("Sec-Fetch-Site", "cross-site"), TuplesKt.to("Accept-Encoding", "identity")));
      DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
      DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
      ExoPlayer.Builder builder = (new ExoPlayer.Builder(this)).setLoadControl(loadControl);
      this.player = builder.setTrackSelector(this.trackSelector).setMediaSourceFactory(mediaSourceFactory).build();
      this.playerView.setPlayer(this.player);
      this.playerView.setUseController(false);
      this.playerView.setKeepScreenOn(true);
      this.updateTextTrackState();
      // loadEpisode needs the player and player view set above.
      this.loadEpisode();
      this.startProgressLoop();
      this.startTicker();
      ExoPlayer exoPlayer = this.player;
      if(exoPlayer != null) {
         exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
               // Buffering (2) brings the spinner back. Ready (3) fades the panel again if the
               // overlay was already dismissed, re-applies the text track setting and shows the
               // pause icon. Ended (4) marks the stream done and advances, which does nothing
               // after the last episode.
               if(state == 2) {
                  showLoadingOverlay();
               } else if(state == 3) {
                  if(loadingHidden) {
                     fadeOutLoadingPanel();
                  }
                  updateTextTrackState();
                  btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
               } else if(state == 4) {
                  fadeOutLoadingPanel();
                  String url = currentUrl;
                  markEpisodeDone(url);
                  playNextEpisode();
               }
            }

            @Override
            public void onRenderedFirstFrame() {
               // The first rendered frame dismisses the whole overlay.
               hideLoadingOverlay();
            }
         });
      }

      SeriesPlayerActivity activity = this;
      this.playerView.postDelayed(() -> {
         hideLoadingDelayed(activity);
      }, 1200L);
      // The first heartbeat goes out 2 s after setup.
      this.statusHandler.postDelayed(() -> {
         startStatusLoopFrom(activity);
      }, 2000L);
   }

   private static final void hideLoadingDelayed(SeriesPlayerActivity activity) {
      if(!activity.loadingHidden) {
         ExoPlayer exoPlayer = activity.player;
         if(exoPlayer != null && exoPlayer.getPlaybackState() == 3) {
            activity.hideLoadingOverlay();
         }
      }
   }

   private static final void startStatusLoopFrom(SeriesPlayerActivity activity) {
      activity.startStatusLoop();
   }

   /**
    * True when focus is on one of the bar's controls or the top back button; the subtitle button
    * is not counted.
    */
   private final boolean isFocusOnControl() {
      View focused = this.getCurrentFocus();
      if(focused == null) {
         return false;
      }

      return focused.equals(this.btnPlayPause)
         || focused.equals(this.btnRewind15)
         || focused.equals(this.btnForward15)
         || focused.equals(this.btnBack)
         || focused.equals(this.btnForward)
         || focused.equals(this.btnFavorite)
         || focused.equals(this.seekBar)
         || focused.equals(this.btnTopBack);
   }

   /**
    * Per-series preference keys, each ending in the hashed name from computeSeriesKey.
    */
   private final String lastEpisodeNumKey() {
      return "series_last_episodenum_" + this.computeSeriesKey();
   }

   private final String lastIndexKey() {
      return "series_last_index_" + this.computeSeriesKey();
   }

   private final String lastSeasonKey() {
      return "series_last_season_" + this.computeSeriesKey();
   }

   private final String lastSeasonNumKey() {
      return "series_last_seasonnum_" + this.computeSeriesKey();
   }

   private final String lastUrlKey() {
      return "series_last_url_" + this.computeSeriesKey();
   }

   /**
    * Strips season and episode tags and separators. Example: "S01E02 - Pilot: Part 1" loses
    * "S01E02", its '-' and ':' become spaces, and whitespace collapses to "Pilot Part 1".
    */
   private final String cleanEpisodeTitle(String title) {
      RegexOption ignoreCase = RegexOption.IGNORE_CASE;
      title = new Regex("\\bS\\d{1,2}E\\d{1,2}\\b", ignoreCase).replace(title, "");
      title = new Regex("\\bS\\d{1,2}\\s*E\\d{1,2}\\b", ignoreCase).replace(title, "");
      title = new Regex("\\bTEMPORADA\\s*\\d+\\s*EPIS[ÓO]DIO\\s*\\d+\\b", ignoreCase).replace(title, "");
      title = new Regex("\\bSEASON\\s*\\d+\\s*EPISODE\\s*\\d+\\b", ignoreCase).replace(title, "");
      title = new Regex("[-–—|:]").replace(title, " ");
      return StringsKt.trim(new Regex("\\s+").replace(title, " ")).toString();
   }

   /**
    * Marks the episode watched in the catalog under the lookup name and, when it differs and is
    * not blank, under the display name too. Skipped when either number is unknown; repository
    * errors are ignored.
    */
   private final void saveWatchedEpisode() {
      int seasonNumber = this.season;
      int episodeNumber = this.episode;
      if(seasonNumber > 0 && episodeNumber > 0) {
         try {
            String lookupName = this.serieLookupName;
            if(StringsKt.isBlank(lookupName)) {
               lookupName = this.serieName;
            }

            this.iptvRepo.markEpisodeWatched(lookupName, seasonNumber, episodeNumber);
            if(!StringsKt.isBlank(this.serieName) && !this.serieName.equals(lookupName)) {
               this.iptvRepo.markEpisodeWatched(this.serieName, seasonNumber, episodeNumber);
            }
         } catch (Exception ignored) {
         }
      }
   }

   // Rewrites the stream host with the DNS the panel returns for this device
   private final String resolveStreamUrl(String url) {
      // Asks the panel for this device's DNS with the stored mac and device type. Missing user
      // data, a failed request, bad JSON, "ok" false or a blank dns leave the URL unchanged.
      try {
         Map userData = (new UserDatabase(this)).loadUser();
         if(userData == null) {
            return url;
         }

         String mac = (String)userData.get("mac");
         if(mac == null) {
            return url;
         }

         FormBody body = (new FormBody.Builder()).add("mac", mac).add("device_type", TvDeviceDetector.getDeviceTypeName(this)).build();
         Request request = (new Request.Builder()).url(PanelApi.getDnsUrl()).post(body).build();
         // The one-element array lets the worker thread hand back the body; join makes the caller
         // wait for it, so loadEpisode waits until the lookup ends.
         String[] fetched = new String[1];
         Thread worker = new Thread(() -> {
            try {
               Response response = this.httpClient.newCall(request).execute();
               ResponseBody responseBody = response.body();
               if(responseBody != null) {
                  fetched[0] = responseBody.string();
               }
               response.close();
            } catch (Exception ignored) {
            }
         });
         worker.start();
         worker.join();
         String json = fetched[0];
         if(json != null) {
            JSONObject result = new JSONObject(json);
            if(!result.optBoolean("ok", false)) {
               return url;
            }

            // Trailing slashes are trimmed so joining with the path gives a single slash.
            String dns = StringsKt.trimEnd(StringsKt.trim(result.optString("dns", "")).toString(), '/');
            if(StringsKt.isBlank(dns)) {
               return url;
            }

            String encodedPath = Uri.parse(url).getEncodedPath();
            if(encodedPath == null) {
               return url;
            }

            // Only the encoded path is kept: a stream whose path is /series/1.mp4 becomes dns +
            // "/series/1.mp4", and the original scheme, host, port and query are dropped.
            url = dns + encodedPath;
         }
      } catch (Exception ignored) {
      }

      return url;
   }

   /**
    * Shows the controls and restarts the 5 s auto-hide timer; true also moves focus to play/pause.
    */
   private final void showControlsAndHide(boolean focusButton) {
      this.revealControls(focusButton);
      this.scheduleHideControls();
   }

   private final void revealControls(boolean focusButton) {
      SeriesPlayerActivity activity = this;
      this.setControlsVisible(true);
      if(focusButton) {
         // Posted so the focus request runs after the bar is made visible; it also holds the
         // controls for 1.2 s.
         this.hideHandler.post(() -> {
            focusPlayButton(activity);
         });
      }
   }

   private static final void focusPlayButton(SeriesPlayerActivity activity) {
      activity.btnPlayPause.requestFocus();
      activity.holdControls(1200L);
   }

   /**
    * Handles key-down only. While the controls are hidden, left/right skip episodes and
    * up/down/center/enter just reveal the controls. Once they are shown these keys get default
    * handling, except that center/enter pulls focus onto play/pause when it is elsewhere. Media
    * rewind and fast-forward (89/90) always seek 15 s.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      if(event.getAction() == 0) {
         switch(event.getKeyCode()) {
         // Back (4) reaches the default dispatch in both cases; onBackPressed chooses between
         // showing the controls and leaving.
         case 4:
            if(this.controlsVisible) {
               return super.dispatchKeyEvent(event);
            }
            break;
         case 19:
         case 20:
            if(!this.controlsVisible) {
               this.showControlsAndHide(true);
               return true;
            }
            break;
         case 21:
            if(!this.controlsVisible) {
               this.showControlsAndHide(true);
               this.playPreviousEpisode();
               return true;
            }
            break;
         case 22:
            if(!this.controlsVisible) {
               this.showControlsAndHide(true);
               this.playNextEpisode();
               return true;
            }
            break;
         case 23:
         case 66:
            if(!this.controlsVisible) {
               this.showControlsAndHide(true);
               return true;
            } else if(!this.isFocusOnControl()) {
               this.btnPlayPause.requestFocus();
               this.holdControls(1200L);
               return true;
            }
            break;
         case 89:
            this.showControlsAndHide(true);
            this.seekBack();
            this.holdControls(1200L);
            return true;
         case 90:
            this.showControlsAndHide(true);
            this.seekForward();
            this.holdControls(1200L);
            return true;
         }
      }

      return super.dispatchKeyEvent(event);
   }

   /**
    * A back press with hidden controls only shows them; with the controls visible it closes the
    * player.
    */
   @Override
   public void onBackPressed() {
      if(this.controlsVisible) {
         super.onBackPressed();
      } else {
         this.showControlsAndHide(true);
      }
   }

   /**
    * Reads the intent extras first and finishes at once on an empty playlist, before any view is
    * touched. Views must be bound before setupPlayer, which loads the episode and updates them.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window flag 128 keeps the screen on.
      this.getWindow().addFlags(128);
      this.setContentView(R.layout.activity_series_player);
      this.enableFullscreen();
      this.prefs = this.getSharedPreferences("series_cache", 0);
      this.iptvRepo = new CatalogRepository(this.getApplicationContext());
      ArrayList<String> playlistExtra = this.getIntent().getStringArrayListExtra("playlist");
      this.playlist = playlistExtra == null ? new ArrayList<>() : playlistExtra;
      ArrayList<String> titlesExtra = this.getIntent().getStringArrayListExtra("titles");
      this.titles = titlesExtra == null ? new ArrayList<>() : titlesExtra;
      this.episodeIndex = this.getIntent().getIntExtra("index", 0);
      String extra = this.getIntent().getStringExtra("serie_name");
      this.serieName = extra == null ? "" : extra;
      extra = this.getIntent().getStringExtra("serie_lookup_name");
      this.serieLookupName = extra == null ? this.serieName : extra;
      extra = this.getIntent().getStringExtra("serie_cover");
      this.coverUrl = extra == null ? "" : extra;
      extra = this.getIntent().getStringExtra("backdrop");
      // The backdrop falls back to the cover when the extra is absent.
      this.backdropUrl = extra == null ? this.coverUrl : extra;
      this.season = this.getIntent().getIntExtra("season", -1);
      this.episode = this.getIntent().getIntExtra("episode", -1);
      extra = this.getIntent().getStringExtra("episode_title");
      this.episodeTitle = extra != null ? extra : "";
      if(this.playlist.isEmpty()) {
         this.finish();
         return;
      }

      this.playerView = (PlayerView)this.findViewById(R.id.playerView);
      this.imgLoading = (ImageView)this.findViewById(R.id.imgLoading);
      this.imgLoadingBackdrop = (ImageView)this.findViewById(R.id.imgLoadingBackdrop);
      this.loadingBackdropScrim = this.findViewById(R.id.loadingBackdropScrim);
      this.loadingContentPanel = this.findViewById(R.id.loadingContentPanel);
      ((TextView)this.findViewById(R.id.txtLoadingTitle)).setText(this.serieName);

      try {
         // Animated loading GIF via Glide, or the same image set directly if that throws.
         RequestBuilder request = Glide.with(this).asGif().load(R.drawable.loading);
         request.into(this.imgLoading);
      } catch (Exception e) {
         this.imgLoading.setImageResource(R.drawable.loading);
      }

      this.resetLoadingOverlay();
      SeriesPlayerActivity activity = this;
      this.playerView.setOnClickListener((v) -> onPlayerViewClick(activity, v));
      this.btnPlayPause = (ImageButton)this.findViewById(R.id.btnPlayPause);
      this.btnRewind15 = (ImageButton)this.findViewById(R.id.btnRewind15);
      this.btnForward15 = (ImageButton)this.findViewById(R.id.btnForward15);
      this.btnBack = (ImageButton)this.findViewById(R.id.btnBack);
      this.btnForward = (ImageButton)this.findViewById(R.id.btnForward);
      this.btnFavorite = (ImageButton)this.findViewById(R.id.btnFavorite);
      this.btnSubtitle = (ImageButton)this.findViewById(R.id.btnSubtitle);
      this.txtTitle = (TextView)this.findViewById(R.id.txtTitle);
      this.btnTopBack = (ImageButton)this.findViewById(R.id.btnTopBack);
      this.barraPlayer = (LinearLayout)this.findViewById(R.id.barraPlayer);
      AccentTheme.styleCard(this.barraPlayer, this, 18, 2);
      AccentTheme.styleIconView(this.btnTopBack, this, 999);
      this.btnTopBack.setOnClickListener((v) -> onBackClick(activity, v));
      this.seekBar = (SeekBar)this.findViewById(R.id.seekBar);
      this.txtCurrentTime = (TextView)this.findViewById(R.id.txtCurrentTime);
      this.txtTotalTime = (TextView)this.findViewById(R.id.txtTotalTime);
      this.imgCoverBarra = (ImageView)this.findViewById(R.id.imgCoverBarra);
      this.txtSerieNomeBarra = (TextView)this.findViewById(R.id.txtSerieNomeBarra);
      this.txtEpisodioBarra = (TextView)this.findViewById(R.id.txtEpisodioBarra);
      this.txtSerieNomeBarra.setText(this.serieName);

      try {
         TextView episodeLabel = (TextView)this.findViewById(R.id.txtEpisodeTitle);
         if(episodeLabel != null) {
            String label = this.episodeTitle;
            episodeLabel.setText(StringsKt.isBlank(label) ? "EPISÓDIO" : label);
         }
      } catch (Throwable ignored) {
      }

      this.styleButton(this.btnPlayPause);
      this.styleButton(this.btnRewind15);
      this.styleButton(this.btnForward15);
      this.styleButton(this.btnBack);
      this.styleButton(this.btnForward);
      this.styleButton(this.btnFavorite);
      this.btnSubtitle.setVisibility(8);
      this.imgCoverBarra.setVisibility(8);
      AccentTheme.styleIconView(this.btnTopBack, this, 999);
      this.btnPlayPause.setOnClickListener((v) -> onPlayPauseClick(activity, v));
      this.btnRewind15.setOnClickListener((v) -> onRewindClick(activity, v));
      this.btnForward15.setOnClickListener((v) -> onForwardSeekClick(activity, v));
      this.btnBack.setOnClickListener((v) -> onPreviousClick(activity, v));
      this.btnForward.setOnClickListener((v) -> onNextClick(activity, v));
      this.btnFavorite.setOnClickListener((v) -> onFavoriteClick(activity, v));
      this.btnSubtitle.setOnClickListener((v) -> onSubtitleClick(v));
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek: progress 25 on an 80,000 ms stream seeks to 20,000. Updates
            // from the progress loop have fromUser false and are ignored here.
            if(fromUser && SeriesPlayerActivity.this.player != null) {
               ExoPlayer exoPlayer = SeriesPlayerActivity.this.player;
               long duration = exoPlayer.getDuration();
               if(duration > 0L) {
                  long target = duration * progress / 100;
                  SeriesPlayerActivity.this.player.seekTo(target);
                  SeriesPlayerActivity.this.saveProgress();
                  SeriesPlayerActivity.this.holdControls(1200L);
               }
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar bar) {
            // A drag holds the controls for up to 60 s and blocks auto-hide until it ends.
            SeriesPlayerActivity.this.seeking = true;
            SeriesPlayerActivity.this.holdControls(60000L);
            SeriesPlayerActivity.this.revealControls(true);
         }

         @Override
         public void onStopTrackingTouch(SeekBar bar) {
            SeriesPlayerActivity.this.seeking = false;
            SeriesPlayerActivity.this.holdControls(1000L);
            SeriesPlayerActivity.this.showControlsAndHide(false);
         }
      });
      this.setupPlayer();
      // The controls start hidden after setup, even though loadEpisode showed them.
      this.setControlsVisible(false);
      this.refreshFavoriteIcon();
      this.btnSubtitle.setVisibility(8);
      this.loadCoverArt();
   }

   @Override
   protected void onDestroy() {
      // Stops all loops, saves progress while the player still exists, retires the watchdog and
      // releases the player. saveProgress has to run before the player is nulled; afterwards it
      // would find no player and save nothing.
      this.progressHandler.removeCallbacksAndMessages(null);
      this.statusHandler.removeCallbacksAndMessages(null);
      Runnable runnable = this.hideRunnable;
      if(runnable != null) {
         this.hideHandler.removeCallbacks(runnable);
      }

      this.saveProgress();
      // Bumping the generation stops a watchdog runnable that is already queued.
      ++this.tickerGeneration;
      this.tickerHandler.removeCallbacksAndMessages(null);

      try {
         ExoPlayer exoPlayer = this.player;
         if(exoPlayer != null) {
            exoPlayer.release();
         }
      } catch (Exception ignored) {
      }

      this.player = null;
      super.onDestroy();
   }

   @Override
   protected void onPause() {
      // Progress is saved on every pause, so leaving the screen keeps the resume point.
      this.saveProgress();
      super.onPause();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // System bars are hidden again each time the window regains focus.
      if(hasFocus) {
         this.enableFullscreen();
      }
   }
}

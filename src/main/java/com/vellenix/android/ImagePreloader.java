/*
 * Warms Glide's cache with catalog images on one low-priority background thread. Unless forced,
 * scheduleRefresh skips when the stored catalog fingerprint matches the last completed run and
 * that run ended under 15 minutes ago. The running flag keeps at most one such refresh queued or
 * running at a time. runPreload gathers image paths from the movies and series tables, preloads
 * them at backdrop or poster size, and records the fingerprint and time. preload instead takes
 * caller-supplied URLs and preloads them at backdrop size on the same thread.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import kotlin.sequences.SequencesKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ImagePreloader {
   public static final ImagePreloader INSTANCE = new ImagePreloader();
   private static final ExecutorService executor = Executors.newSingleThreadExecutor(ImagePreloader::newPreloadThread);
   private static final AtomicBoolean running = new AtomicBoolean(false);
   /**
    * Time and fingerprint of the last completed refresh. They are volatile because the preload
    * thread writes them and scheduleRefresh callers read them.
    */
   private static volatile long lastRunTime;
   private static volatile String lastFingerprint = "";

   private ImagePreloader() {
   }

   private static void runPreload(Context appContext, String fingerprintSnapshot) {
      try {
         boolean isTv = DeviceUtils.INSTANCE.isTv(appContext);
         // Lower limits on TV: 8 movie and 4 series rows, against 18 and 10 elsewhere.
         int movieLimit = isTv ? 8 : 18;
         int seriesLimit = isTv ? 4 : 10;
         // The insertion-ordered set drops duplicate paths while keeping movies ahead of series,
         // each in posicao order.
         LinkedHashSet<Object> imageUrls = new LinkedHashSet<>();
         SQLiteDatabase db = (new CacheDatabase(appContext)).getReadableDatabase();

         // Reads only rows with at least one non-blank image column, in posicao order, capped by
         // the device limit.
         try (Cursor cursor = db.rawQuery("SELECT backdrop, poster, logo\nFROM movies\nWHERE TRIM(COALESCE(backdrop, '')) <> ''\n   OR TRIM(COALESCE(poster, '')) <> ''\n   OR TRIM(COALESCE(logo, '')) <> ''\nORDER BY posicao ASC\nLIMIT ?", new String[]{String.valueOf(movieLimit)})) {
            while (cursor.moveToNext()) {
               addImageCandidate(imageUrls, cursor.getString(0));
               addImageCandidate(imageUrls, cursor.getString(1));
               addImageCandidate(imageUrls, cursor.getString(2));
            }
         }

         try (Cursor cursor = db.rawQuery("SELECT backdrop, poster, logo\nFROM series\nWHERE TRIM(COALESCE(backdrop, '')) <> ''\n   OR TRIM(COALESCE(poster, '')) <> ''\n   OR TRIM(COALESCE(logo, '')) <> ''\nORDER BY posicao ASC\nLIMIT ?", new String[]{String.valueOf(seriesLimit)})) {
            while (cursor.moveToNext()) {
               addImageCandidate(imageUrls, cursor.getString(0));
               addImageCandidate(imageUrls, cursor.getString(1));
               addImageCandidate(imageUrls, cursor.getString(2));
            }
         }

         int index = 0;
         // Takes at most 12 images on TV and 30 elsewhere, from the front of the set.
         for (Object path : CollectionsKt.take(imageUrls, isTv ? 12 : 30)) {
            int currentIndex = index++;

            try {
               // Every third image is preloaded as a large backdrop, the rest as posters
               boolean isLarge = currentIndex % 3 == 0;
               // For example, indexes 0, 3 and 6 preload at 960x540, and 1, 2 and 4 at 300x450. On
               // TV, images from index 6 on also skip the memory cache.
               int targetWidth = isLarge ? 960 : 300;
               int targetHeight = isLarge ? 540 : 450;
               ((RequestBuilder) ((RequestBuilder) Glide.with(appContext).load(path).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).skipMemoryCache(isTv && currentIndex >= 6)).preload(targetWidth, targetHeight);
            } catch (Throwable ignored) {
            }
         }

         // Recorded only after a run completes. An exception before this point leaves the old
         // values, so the next scheduleRefresh is not throttled.
         lastFingerprint = fingerprintSnapshot;
         lastRunTime = System.currentTimeMillis();
      } finally {
         // Cleared in finally so a failed run never blocks later refreshes.
         running.set(false);
      }
   }

   /**
    * Trims the raw value and ignores null, blank, or the text "null" in any letter case. A path
    * naming an existing non-empty file is stored as a File; otherwise the string itself is stored.
    */
   private static void addImageCandidate(LinkedHashSet<Object> imageUrls, String raw) {
      String candidate = raw != null ? StringsKt.trim(raw).toString() : null;
      if (candidate == null) {
         candidate = "";
      }

      if (!StringsKt.isBlank(candidate) && !StringsKt.equals(candidate, "null", true)) {
         // Prefer a non-empty local file over the raw path
         File file = new File(candidate);
         imageUrls.add(file.exists() && file.length() > 0L ? file : candidate);
      }
   }

   private static void preloadImages(Iterable urls, int maxCount, Context appContext) {
      // Trims each URL, drops blanks and duplicates, then takes the first maxCount after clamping
      // it to 1..16. So a maxCount of 0 still preloads one image, and 40 preloads 16.
      Iterator iterator = SequencesKt.take(SequencesKt.distinct(SequencesKt.filter(SequencesKt.map(CollectionsKt.asSequence(urls), TrimFunction.INSTANCE), NotBlankFunction.INSTANCE)), RangesKt.coerceIn(maxCount, 1, 16)).iterator();

      while (iterator.hasNext()) {
         String path = (String) iterator.next();

         try {
            ((RequestBuilder) Glide.with(appContext).load(path).diskCacheStrategy(DiskCacheStrategy.ALL)).preload(960, 540);
         } catch (Throwable ignored) {
         }
      }

   }

   /**
    * Uses the application context, so the queued task holds no activity. The task runs after any
    * refresh already queued on the single thread.
    */
   public final void preload(Context context, Iterable urls, int maxCount) {
      Context appContext = context.getApplicationContext();
      executor.execute(() -> preloadImages(urls, maxCount, appContext));
   }

   /**
    * Example: with the same fingerprint and a last run 10 minutes ago (600000 ms < 900000), the
    * call returns early. A force call or a changed fingerprint goes on.
    */
   public final void scheduleRefresh(Context context, boolean force) {
      Context appContext = context.getApplicationContext();
      SharedPreferences prefs = appContext.getSharedPreferences("iptv", 0);
      String stored = prefs.getString("catalog_fingerprint", "");
      String fingerprint = stored == null ? "" : stored;
      long now = System.currentTimeMillis();
      if (!force && Intrinsics.areEqual(fingerprint, lastFingerprint) && now - lastRunTime < 900000L) {
         return;
      }

      // Only the caller that flips running from false to true queues a run; others return while
      // one is pending.
      if (!running.compareAndSet(false, true)) {
         return;
      }

      executor.execute(() -> runPreload(appContext, fingerprint));
   }

   /**
    * Priority 1 is Thread.MIN_PRIORITY, which keeps preloading behind UI work.
    */
   private static Thread newPreloadThread(Runnable runnable) {
      Thread t = new Thread(runnable, "HomeImagePreloader");
      t.setPriority(1);
      return t;
   }
}

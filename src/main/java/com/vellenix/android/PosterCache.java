/*
 * Caches poster images as WebP files in the app cache directory, with each file named by the MD5
 * of a caller-supplied key. prefetch and saveAsync resolve the URL, skip it if it is not
 * cacheable, and queue downloadAndSave on a two-thread pool. That task downloads the image,
 * downsamples it to the device's target size, and writes it through a temporary file. pendingSaves
 * is shared across threads and allows one in-flight save per key. getCachedFile treats a file as
 * cached only when it is larger than 1400 bytes.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;


public final class PosterCache {
    public static final PosterCache INSTANCE = new PosterCache();
    private static final Lazy httpClientLazy = LazyKt.lazy(PosterHttpClientFactory.INSTANCE);
    private static final Lazy ioExecutorLazy = LazyKt.lazy(IoExecutorFactory.INSTANCE);
    /**
     * Keys are "SAVE:" plus the cache key. An entry exists only while a download for that key is
     * queued or running.
     */
    private static final ConcurrentHashMap pendingSaves = new ConcurrentHashMap();

    private PosterCache() {
    }

    /**
     * The result of mkdirs is not checked, so the directory may still be missing when a write
     * later fails.
     */
    private final File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "poster_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private final File fileFor(Context context, String key) {
        return new File(getCacheDirectory(context), hashKey(key) + ".webp");
    }

    /**
     * Returns the largest power of two that keeps the halved source at or above the requested
     * size. For a 4000x3000 source and a 1000x750 target, the loop goes 1→2→4 and stops because
     * 1500/4 < 750, giving 4, which decodes a 1000x750 image. Any non-positive dimension returns
     * 1.
     */
    private final int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize;
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return 1;
        }
        sampleSize = 1;
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
            sampleSize *= 2;
        }
        return RangesKt.coerceAtLeast(sampleSize, 1);
    }

    private final OkHttpClient getHttpClient() {
        return (OkHttpClient) httpClientLazy.getValue();
    }

    private final ExecutorService getExecutor() {
        return (ExecutorService) ioExecutorLazy.getValue();
    }

    private final String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            Charset charset = Charsets.UTF_8;
            byte[] bytes = key.getBytes(charset);
            byte[] hash = digest.digest(bytes);
            // The arguments are an empty separator, prefix and postfix, and a limit of -1, meaning
            // no truncation, so the 16 digest bytes become 32 hex characters.
            return ArraysKt.joinToString(hash, "", "", "", -1, "...", HexFormatter.INSTANCE);
        } catch (Exception e) {
            // If hashing fails, the decimal String.hashCode is used, so such keys get shorter
            // names that can collide.
            return String.valueOf(key.hashCode());
        }
    }

    private final boolean isCacheable(String url) {
        return PosterUrlResolver.INSTANCE.isValidUrl(url);
    }

    public final File getCachedFile(Context context, String key) {
        try {
            File file = fileFor(context, key);
            // Files of 1400 bytes or less are reported as absent, and any exception also yields
            // null.
            if (file.exists() && file.length() > 1400L) {
                return file;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public final void prefetch(Context context, String url, String key) {
        String resolved = PosterUrlResolver.resolveImageUrl$default(PosterUrlResolver.INSTANCE, context, url, null, 4, null);
        if (!isCacheable(resolved)) {
            return;
        }
        File file = fileFor(context, key);
        try {
            // An existing large-enough file skips the download. saveAsync then resolves and checks
            // the already-resolved URL again.
            if (file.exists() && file.length() > 1400) {
                return;
            }
        } catch (Exception ignored) {}
        saveAsync(context, resolved, key);
    }

    public final void saveAsync(Context context, String url, String key) {
        String resolved = PosterUrlResolver.resolveImageUrl$default(PosterUrlResolver.INSTANCE, context, url, null, 4, null);
        if (!isCacheable(resolved)) {
            return;
        }

        String pendingKey = "SAVE:" + key;
        // putIfAbsent is atomic, so concurrent calls for the same key queue only one download.
        if (pendingSaves.putIfAbsent(pendingKey, Boolean.TRUE) != null) {
            return;
        }
        getExecutor().execute(() -> downloadAndSave(context, key, resolved, pendingKey));
    }

    /**
     * Runs on the IO pool. It checks the cache again because another task may have written the
     * file after the caller's check. The finally at the end always clears the pending marker,
     * including on early returns.
     */
    private static final void downloadAndSave(Context context, String key, String url, String pendingKey) {
        try {
            File file = INSTANCE.fileFor(context, key);
            if (file.exists() && file.length() > 1400) {
                return;
            }
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 9; DEMOTV) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                    .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                    .build();
            // A blocking call. The response is closed by closeFinally below, together with any
            // error recorded in responseError.
            Response response = INSTANCE.getHttpClient().newCall(request).execute();

            Throwable responseError = null;
            try {
                if (!response.isSuccessful()) {
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return;
                }
                byte[] bytes = body.bytes();
                if (bytes != null) {
                    if (bytes.length == 0) {
                        return;
                    }

                    // Decode with inSampleSize to reduce memory usage
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    Pair size = DeviceUtils.INSTANCE.getTargetSize(context);
                    int reqW = ((Number) size.component1()).intValue();
                    int reqH = ((Number) size.component2()).intValue();
                    opts.inSampleSize = INSTANCE.calculateSampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH);
                    // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of the alpha
                    // channel.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    if (sampled == null) {
                        return;
                    }
                    // The image is written to a temporary file next to the target and then
                    // renamed, so the cached file is never seen half-written.
                    File tmpFile = new File(file.getAbsolutePath() + ".tmp");

                    try {
                        FileOutputStream stream = new FileOutputStream(tmpFile);

                        Throwable streamError = null;
                        try {
                            // The quality of 76 trades file size against image fidelity.
                            sampled.compress(Bitmap.CompressFormat.WEBP, 76, stream);
                            stream.flush();
                            Unit unit = Unit.INSTANCE;
                        } catch (Throwable th) {
                            streamError = th;
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(stream, streamError);
                        }

                        // Only replace the cached poster when the written file looks complete
                        if (tmpFile.exists() && tmpFile.length() > 1024) {
                            try {
                                if (file.exists()) {
                                    // Deleting first keeps renameTo from depending on platform
                                    // behavior when the target already exists. The rename's result
                                    // is not checked.
                                    file.delete();
                                }
                            } catch (Exception ignored) {
                            }

                            tmpFile.renameTo(file);
                        } else {
                            try {
                                tmpFile.delete();
                            } catch (Exception e) {
                                Unit unit2 = Unit.INSTANCE;
                            }
                        }
                    } finally {
                        try {
                            // Frees the pixel memory of the decoded bitmap whether or not the
                            // write succeeded.
                            sampled.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Throwable th) {
                responseError = th;
                throw th;
            } finally {
                CloseableKt.closeFinally(response, responseError);
            }
        } catch (Exception ignored) {
        } finally {
            // Removing the marker lets a later call retry after any failure or early return.
            pendingSaves.remove(pendingKey);
        }
    }
}

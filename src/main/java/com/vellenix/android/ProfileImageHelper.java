/*
 * Turns an image picked by URI into a JPEG file in the app cache for upload. The longer side ends
 * at no more than 1280 px, and the file must be no larger than 5 MiB. compressForUpload decodes
 * through decodeBitmap, scales again if the result is still wider or taller than 1280 px,
 * compresses at quality 88, checks the file size and recycles the bitmaps on every exit path.
 * decodeBitmap uses ImageDecoder on API 28 and above, with configureDecoder choosing the target
 * size; below that it decodes twice with BitmapFactory. Any exception raised inside
 * compressForUpload becomes a null result.
 */
package com.vellenix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

public final class ProfileImageHelper {
    public static final ProfileImageHelper instance = new ProfileImageHelper();

    private ProfileImageHelper() {
    }

    // Decodes the image with downsampling; returns null for unreadable or oversized sources.
    private final Bitmap decodeBitmap(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT < 28) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options; no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                Throwable throwable = null;

                try {
                    BitmapFactory.decodeStream(stream, null, options);
                } catch (Throwable t) {
                    throwable = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(stream, throwable);
                }
            }

            // Proceeds only with readable, positive bounds of at most 40,000,000 pixels. The
            // product is computed in long so large sides cannot overflow int.
            if (options.outWidth > 0 && options.outHeight > 0 && (long) options.outWidth * (long) options.outHeight <= 40000000L) {
                int sampleSize;
                // Doubles sampleSize until the longer side divided by it is at most 2560. Example:
                // 6000×4000 tries 1 (6000) and 2 (3000), then 4 (1500), so sampleSize ends at 4.
                for (sampleSize = 1; Math.max(options.outWidth / sampleSize, options.outHeight / sampleSize) > 2560; sampleSize *= 2) {
                }

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Opens the URI again because the first stream was read to the end and closed.
                stream = context.getContentResolver().openInputStream(uri);
                if (stream != null) {
                    Throwable throwable = null;

                    try {
                        bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
                    } catch (Throwable t) {
                        throwable = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(stream, throwable);
                    }
                } else {
                    bitmap = null;
                }

                return bitmap;
            } else {
                return null;
            }
        } else {
            // An image over the pixel limit makes configureDecoder throw, and the exception leaves
            // this method.
            bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri), (decoder, info, source) -> configureDecoder(decoder, info, source));
            return bitmap;
        }
    }

    // Rejects oversized images and scales the decode target down to at most 1280 px.
    private static final void configureDecoder(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        // Raises zero or negative sizes to 1, so the division below never divides by zero.
        int width = RangesKt.coerceAtLeast(info.getSize().getWidth(), 1);
        int height = RangesKt.coerceAtLeast(info.getSize().getHeight(), 1);
        if ((long) width * height > 40000000L) {
            throw new IllegalArgumentException("Imagem com resolu\u00e7\u00e3o muito alta");
        }
        // Example: 4000×3000 gives scale 0.32 and a 1280×960 target, while a 1000×800 image keeps
        // scale 1.0 and decodes at full size.
        float scale = Math.min(1.0F, 1280.0F / Math.max(width, height));
        decoder.setTargetSize(RangesKt.coerceAtLeast((int) (width * scale), 1), RangesKt.coerceAtLeast((int) (height * scale), 1));
        decoder.setAllocator(1);
    }

    // Writes a scaled JPEG copy to the cache directory; returns null on any failure.
    public final File compressForUpload(Context context, Uri uri) {
        try {
            Bitmap bitmap = this.decodeBitmap(context, uri);
            if (bitmap == null) {
                return null;
            }

            Bitmap scaled = bitmap;
            try {
                // Mainly matters on the pre-28 path, where sampling alone can leave a longer side
                // of up to 2560 px. The ImageDecoder path already targets at most 1280 px.
                if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 1280) {
                    float scale = 1280.0F / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    scaled = Bitmap.createScaledBitmap(bitmap, RangesKt.coerceAtLeast((int) (bitmap.getWidth() * scale), 1), RangesKt.coerceAtLeast((int) (bitmap.getHeight() * scale), 1), true);
                }

                // The nanoTime suffix gives successive uploads distinct file names.
                File file = new File(context.getCacheDir(), "profile_upload_" + System.nanoTime() + ".jpg");
                OutputStream stream = new FileOutputStream(file);
                Throwable throwable = null;

                try {
                    // A failed compress throws, and the outer catch turns that into null.
                    if (!scaled.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
                        throw new IllegalStateException("Check failed.");
                    }

                    stream.flush();
                } catch (Throwable t) {
                    throwable = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(stream, throwable);
                }

                long length = file.length();
                // Accepts only 1 to 5,242,880 bytes (5 MiB). An empty or larger file throws, so
                // the method returns null.
                if (1L > length || length >= 5242881L) {
                    throw new IllegalStateException("Check failed.");
                }

                return file;
            } finally {
                // Runs whether or not the write succeeded. The scaled copy is recycled only when
                // it is a separate bitmap from the decoded one.
                if (scaled != bitmap && !scaled.isRecycled()) {
                    scaled.recycle();
                }

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Throwable e) {
            // Decode, scale, write and size-check failures all end here as null.
            return null;
        }
    }
}

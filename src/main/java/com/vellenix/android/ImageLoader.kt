package com.vellenix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Loads run on new background threads. A view's tag holds its latest requested URL, so only the
 * newest request can set its image.
 */
object ImageLoader {

    private val MAIN_HANDLER = Handler(Looper.getMainLooper())

    /**
     * Doubles the sample size while the half-size image still covers the target. For example, a
     * 2000x1500 image with a 320x320 target gives 4, which decodes to 500x375, still at least 320
     * on each side.
     */
    private fun computeInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        var sampleSize = 1
        val halfHeight = height / 2
        val halfWidth = width / 2
        while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }

    // Downloads in the background, decodes at roughly the view's size and posts the result to the main thread.
    fun loadImage(view: ImageView, url: String) {
        val safeUrl = url.trim()
        if (safeUrl.isBlank()) return

        // Set before the thread starts, so a later call on the same view replaces this URL and
        // this result is dropped in the post below.
        view.tag = safeUrl

        thread(priority = 4) {
            var connection: HttpURLConnection? = null
            try {
                // 1. Download Raw Data
                val urlObj = URL(safeUrl)
                connection = urlObj.openConnection() as HttpURLConnection
                connection.connectTimeout = 7000
                connection.readTimeout = 7000
                connection.doInput = true
                connection.connect()

                // Read bytes (closes stream)
                val bytes = connection.inputStream.buffered().use { it.readBytes() }
                if (bytes.isEmpty()) return@thread

                // 2. Read the image bounds to pick a sample size
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
                // outHeight. For undecodable bytes these are not positive, so the sample size
                // falls back to 1 and the decode below returns null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

                // Fall back to 320 px if the view is not laid out yet
                val reqWidth = view.width.takeIf { it > 0 } ?: 320
                val reqHeight = view.height.takeIf { it > 0 } ?: 320

                val sampleSize = computeInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)

                // 3. Decode Optimized
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    // Two bytes per pixel and no alpha, half of ARGB_8888.
                    inPreferredConfig = Bitmap.Config.RGB_565 // Low RAM profile
                }

                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions) ?: return@thread

                // 4. Update UI, only if the view has not been rebound to another URL
                MAIN_HANDLER.post {
                    if (view.tag == safeUrl) {
                        view.setImageBitmap(bitmap)
                    }
                }

            } catch (e: Exception) {
                // Load errors are ignored
            } finally {
                try {
                    connection?.disconnect()
                } catch (e: Exception) {
                }
            }
        }
    }
}

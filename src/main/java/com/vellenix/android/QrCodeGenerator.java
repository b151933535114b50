/*
 * Renders text as square QR code bitmaps with ZXing, in either a dark-on-light or a
 * light-on-transparent palette. Both methods trim the input and return null for blank text or any
 * encoding error. Otherwise they return a sizePx by sizePx ARGB_8888 bitmap.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE = new QrCodeGenerator();

    private QrCodeGenerator() {
    }

    // Black modules on a white background.
    public static final Bitmap generateQrCode(String content, int sizePx) {
        String trimmed = StringsKt.trim(content).toString();
        // Whitespace-only content yields null before any encoding is attempted.
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        try {
            // A one-module quiet zone, narrower than ZXing's default, leaves more of the image for
            // the code itself.
            Map hints = MapsKt.mapOf(TuplesKt.to(EncodeHintType.MARGIN, 1));
            BitMatrix matrix = new QRCodeWriter().encode(trimmed, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            // The buffer is row-major, so pixel (x, y) sits at index y*sizePx + x; for example,
            // (3, 2) in a 100-pixel image is index 203.
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    pixels[(y * sizePx) + x] = matrix.get(x, y) ? -16777216 : -1;
                }
            }
            return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (Exception unused) {
            return null;
        }
    }

    // White modules on a transparent background.
    public static final Bitmap generateInvertedQrCode(String content, int sizePx) {
        String trimmed = StringsKt.trim(content).toString();
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        try {
            Map hints = MapsKt.mapOf(TuplesKt.to(EncodeHintType.MARGIN, 1));
            // The encoding is identical to generateQrCode; only the two pixel values written below
            // differ.
            BitMatrix matrix = new QRCodeWriter().encode(trimmed, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    pixels[(y * sizePx) + x] = matrix.get(x, y) ? -1 : 0;
                }
            }
            return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (Exception unused) {
            return null;
        }
    }
}

package com.vellenix.android;

import android.graphics.Bitmap;

import d1.b_2;

import java.util.Map;

import k1.q_2;

import l1.ad_2;

/**
 * Renders QR codes into square bitmaps of exactly sizePx by sizePx pixels.
 */
public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE = new QrCodeGenerator();

    private QrCodeGenerator() {
    }

    // Black modules on a white background.
    public static final Bitmap generateQrCode(String content, int sizePx) {
        String trimmed = G1.n_2.G0(content).toString();
        if (G1.n_2.u(trimmed)) {
            return null;
        }
        // Any encoding failure yields null rather than an exception reaching the caller.
        try {
            // A margin hint of 1 keeps only a thin quiet border inside the sizePx square.
            Map hints = ad_2.b(q_2.a(b_2.MARGIN, 1));
            e1.b_2 matrix = new g1.a_2().a(trimmed, d1.a_2.QR_CODE, sizePx, sizePx, hints);
            // Row-major layout: pixel (x, y) sits at y * sizePx + x. A sizePx of 300 needs 90,000
            // ints.
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    // -16777216 is opaque black (0xFF000000) and -1 is opaque white.
                    pixels[(y * sizePx) + x] = matrix.d(x, y) ? -16777216 : -1;
                }
            }
            return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (Exception unused) {
            return null;
        }
    }

    // White modules on a transparent background.
    public static final Bitmap generateInvertedQrCode(String content, int sizePx) {
        String trimmed = G1.n_2.G0(content).toString();
        if (G1.n_2.u(trimmed)) {
            return null;
        }
        try {
            Map hints = ad_2.b(q_2.a(b_2.MARGIN, 1));
            e1.b_2 matrix = new g1.a_2().a(trimmed, d1.a_2.QR_CODE, sizePx, sizePx, hints);
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    // -1 is opaque white and 0 is fully transparent, so the code can be drawn over
                    // any background.
                    pixels[(y * sizePx) + x] = matrix.d(x, y) ? -1 : 0;
                }
            }
            return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (Exception unused) {
            return null;
        }
    }
}

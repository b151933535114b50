/*
 * Drives the emulator core from a dedicated video thread and shows its output as a scaled bitmap
 * in an ordinary View. attachCore stores the handle and starts run(), which paces itself at 60
 * iterations per second, steps the core and copies the frame from a fixed 1024x768 int buffer into
 * a bitmap of the core's reported size. onDraw shares bitmapLock with that copy, letterboxes the
 * bitmap, and shows a message overlay until the first frame arrives. Low-RAM mode copies only
 * every second completed frame.
 */
package com.vellenix.android;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Tela nativa do emulador.
 * O motor nativo executa frames em uma Thread via JNI; esta View exibe o último frame gerado.
 */
public final class NativeRetroSurfaceView extends View implements Runnable {
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Object bitmapLock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private volatile long handle = 0L;
    private volatile boolean hasFrame = false;
    // Callback opcional chamado antes de cada frame emulado.
    private volatile Function1<Long, Unit> frameListener = null;
    private volatile long frameCounter = 0L;
    private volatile boolean corePaused = false;
    private volatile long lastFrameTimeMs = 0L;

    /**
     * Fixed stride and capacity of framePixels (1024*768 = 786,432 ints); sizes reported by the
     * core are clamped to these.
     */
    private int bufferWidth = 1024;
    private int bufferHeight = 768;
    /**
     * Current bitmap size; reassigned only under bitmapLock in run().
     */
    private int activeWidth = 256;
    private int activeHeight = 240;
    private boolean lowRamMode = false;
    private int renderEvery = 1;

    private int[] framePixels = new int[bufferWidth * bufferHeight];
    private Bitmap bitmap = Bitmap.createBitmap(activeWidth, activeHeight, Bitmap.Config.ARGB_8888);

    private Thread thread = null;

    private String message = "Carregando motor nativo...";

    public NativeRetroSurfaceView(Context context) {
        super(context);
        this.lowRamMode = detectLowRam(context);
        this.renderEvery = this.lowRamMode ? 2 : 1;

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setKeepScreenOn(true);

        if (Build.VERSION.SDK_INT >= 26) {
            this.setImportantForAutofill(2);
        }

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(26f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private final boolean detectLowRam(Context context) {
        try {
            Object serviceObj = context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager am = serviceObj instanceof ActivityManager ? (ActivityManager) serviceObj : null;

            if (am != null && am.isLowRamDevice()) {
                return true;
            }

            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(info);
            }

            // Low-RAM if the system flags it, or if total memory is known and at most
            // 2,400,000,000 bytes (a 2 GB device qualifies); totalMem stays 0 without an
            // ActivityManager, giving false, and any exception gives true.
            return 1L <= info.totalMem && info.totalMem < 2_400_000_001L;
        } catch (Exception ignored) {
            return true;
        }
    }

    public final void attachCore(long handleValue) {
        this.handle = handleValue;
        this.hasFrame = false;
        this.frameCounter = 0L;
        this.lastFrameTimeMs = 0L;
        this.corePaused = false;
        // If the loop is already running, startLoop returns early and the loop picks up the new
        // handle on its next iteration.
        this.startLoop();
    }

    public final void detachCore() {
        // Waits at most 700 ms for the loop; the handle is cleared either way and the loop also
        // exits on seeing 0. The native core is not destroyed here.
        running.set(false);

        try {
            Thread t = this.thread;
            if (t != null) {
                t.join(700L);
            }
        } catch (Exception ignored) {
        }

        this.thread = null;
        this.handle = 0L;
        this.hasFrame = false;
    }

    public final void forceFullFrameRendering() {
        this.lowRamMode = false;
        this.renderEvery = 1;
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public final void setMessage(String value) {
        this.message = value;
        postInvalidate();
    }

    public final void setFrameListener(Function1<Long, Unit> listener) {
        this.frameListener = listener;
    }

    public final void setCorePaused(boolean value) {
        this.corePaused = value;
    }

    public final long currentEmulatedFrame() {
        return this.frameCounter;
    }

    public final void setEmulatedFrame(long value) {
        this.frameCounter = Math.max(0L, value);
    }

    public final long lastRenderedFrameTime() {
        return this.lastFrameTimeMs;
    }

    public final boolean hasRenderedFrame() {
        return this.hasFrame;
    }

    public final void setLowRamMode(boolean value) {
        this.lowRamMode = value;
        this.renderEvery = value ? 2 : 1;
        paint.setFilterBitmap(!value);
        paint.setDither(!value);
    }

    @Override
    protected void onDetachedFromWindow() {
        this.detachCore();
        super.onDetachedFromWindow();
    }

    private final void startLoop() {
        long value = this.handle;
        if (value == 0L) return;
        if (running.get()) return;

        running.set(true);

        Thread t = new Thread(this, "native-retro-video");
        t.setPriority(lowRamMode ? Thread.NORM_PRIORITY : Thread.NORM_PRIORITY + 1);
        this.thread = t;
        t.start();
    }

    @Override
    public void run() {
        long nextFrame = System.nanoTime();
        int ticks = 0;

        while (running.get()) {
            long value = this.handle;
            if (value == 0L) break;

            long frameStart = System.nanoTime();
            long emuFrame = 0L;
            int rc = 0;

            // While paused rc stays 0, so nothing is copied, but the 60 Hz pacing continues.
            if (!this.corePaused) {
                emuFrame = this.frameCounter + 1L;

                try {
                    Function1<Long, Unit> listener = this.frameListener;
                    if (listener != null) {
                        listener.invoke(emuFrame);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    rc = NativeRetroCore.INSTANCE.nativeRunFrame(value, framePixels, bufferWidth, bufferHeight);
                    if (rc == 1) {
                        this.frameCounter = emuFrame;
                    }
                } catch (Throwable ignored) {
                }
            }

            ticks += 1;

            // With renderEvery 2, completed frames on even ticks are copied and odd ones skipped,
            // except that the first completed frame is copied while hasFrame is false; ticks also
            // counts paused iterations.
            boolean shouldRender = (rc == 1 && (renderEvery <= 1 || ticks % renderEvery == 0 || !hasFrame));

            if (shouldRender) {
                int width;
                int height;

                try {
                    width = NativeRetroCore.INSTANCE.nativeGetFrameWidth(value);
                } catch (Throwable ignored) {
                    width = activeWidth;
                }

                try {
                    height = NativeRetroCore.INSTANCE.nativeGetFrameHeight(value);
                } catch (Throwable ignored) {
                    height = activeHeight;
                }

                // Clamping keeps setPixels inside framePixels, e.g. a reported 320x0 becomes 320x1
                // and a width of 2048 becomes 1024.
                int safeWidth = RangesKt.coerceIn(width, 1, bufferWidth);
                int safeHeight = RangesKt.coerceIn(height, 1, bufferHeight);

                synchronized (bitmapLock) {
                    // A bitmap is recreated only when the size changes or it was recycled; onDraw
                    // holds the same lock, so it never sees a half-replaced bitmap.
                    if (safeWidth != activeWidth ||
                            safeHeight != activeHeight ||
                            bitmap.getWidth() != safeWidth ||
                            bitmap.getHeight() != safeHeight ||
                            bitmap.isRecycled()) {
                        activeWidth = safeWidth;
                        activeHeight = safeHeight;
                        bitmap = Bitmap.createBitmap(activeWidth, activeHeight, Bitmap.Config.ARGB_8888);
                    }

                    try {
                        // Rows are read bufferWidth ints apart, so pixel (x, y) comes from
                        // framePixels[y * 1024 + x].
                        bitmap.setPixels(framePixels, 0, bufferWidth, 0, 0, activeWidth, activeHeight);
                        hasFrame = true;
                        lastFrameTimeMs = System.currentTimeMillis();
                    } catch (Throwable ignored) {
                    }
                }

                postInvalidateOnAnimation();
            } else if (!hasFrame) {
                postInvalidateOnAnimation();
            }

            // Advances an absolute schedule by 16,666,666 ns (1e9 / 60, truncated), so a late
            // iteration shortens the next sleep rather than pushing later ones back.
            nextFrame += 1000L * 1000L * 1000L / 60L;

            long now = System.nanoTime();
            long sleepNs = nextFrame - now;

            // Sleeps only when more than 2 ms ahead, in whole milliseconds, e.g. 5.9 ms ahead
            // sleeps 5 ms.
            if (sleepNs > 2_000_000L) {
                try {
                    Thread.sleep(sleepNs / 1_000_000L);
                } catch (Exception ignored) {
                }
            } else if (now - frameStart > 34_000_000L || sleepNs < -50_000_000L) {
                if (lowRamMode && renderEvery < 2) {
                    renderEvery = 2;
                }
                nextFrame = now;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until a frame is copied, a translucent overlay shows the message, or default text when
        // the message is blank.
        if (!hasFrame) {
            canvas.drawColor(Color.argb(112, 0, 0, 0));
            canvas.drawText(
                    StringsKt.isBlank(message)
                            ? "Carregando imagem do jogo..."
                            : message,
                    (float)this.getWidth() / 2.0F,
                    (float)this.getHeight() / 2.0F,
                    textPaint
            );
            return;
        }

        canvas.drawColor(Color.BLACK);

        synchronized (bitmapLock) {
            if (bitmap.isRecycled()) return;

            float vw = Math.max((float)getWidth(), 1.0F);
            float vh = Math.max((float)getHeight(), 1.0F);

            float bw = Math.max((float)activeWidth, 1.0F);
            float bh = Math.max((float)activeHeight, 1.0F);

            // Uniform fit-and-centre: a 1080x1920 view and 256x224 frame give scale 4.21875, a
            // 1080x945 rectangle, and top 487.5.
            float scale = Math.min(vw / bw, vh / bh);
            float drawW = bw * scale;
            float drawH = bh * scale;

            float left = (vw - drawW) / 2.0F;
            float top = (vh - drawH) / 2.0F;

            canvas.drawBitmap(
                    bitmap,
                    null,
                    new RectF(left, top, left + drawW, top + drawH),
                    paint
            );
        }
    }
}

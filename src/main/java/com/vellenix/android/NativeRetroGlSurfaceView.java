/*
 * Runs the emulator core on the OpenGL render thread. loadCore creates the native handle inside
 * queueEvent, continuous render mode makes onDrawFrame step one emulated frame per draw, and
 * destroyCore queues destruction on that same thread. Fields set from the UI thread and read on
 * the GL thread are volatile, and results reach the UI thread through post.
 */
package com.vellenix.android;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * GLSurfaceView que executa o core nativo na thread de renderização OpenGL.
 */
public final class NativeRetroGlSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private final AtomicBoolean ready = new AtomicBoolean(false);

    private volatile long handle = 0L;
    private volatile Function1<Long, Unit> frameListener = null;
    private volatile boolean corePaused = false;
    private volatile long frameCounter = 0L;
    private volatile boolean loading = false;

    private final int[] dummyPixels = new int[4];

    public NativeRetroGlSurfaceView(Context context) {
        super(context);
        // GLES 2.0 context; with continuous rendering the emulation rate follows how often the
        // system calls onDrawFrame.
        this.setEGLContextClientVersion(2);
        this.setPreserveEGLContextOnPause(true);
        this.setRenderer(this);
        this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.setKeepScreenOn(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setSystemUiVisibility(0x1706);
    }

    public final void loadCore(
            String coreLibraryPath,
            String systemDir,
            String savesDir,
            String romPath,
            boolean lowLatencyAudio,
            int audioBuffer,
            Function1<Long, Unit> onLoaded,
            Function1<String, Unit> onError
    ) {
        // A second call while a load is queued or running is ignored; the flag is cleared in
        // finally, so a failed or zero-handle load still allows a retry.
        if (this.loading) return;
        this.loading = true;

        this.queueEvent(() -> {
            try {
                long created = NativeRetroCore.INSTANCE.nativeCreate(
                        coreLibraryPath,
                        systemDir,
                        savesDir,
                        romPath,
                        lowLatencyAudio,
                        audioBuffer,
                        true
                );

                if (created == 0L) {
                    post(() -> onError.invoke("Falha ao iniciar core com renderização OpenGL"));
                    return;
                }

                this.handle = created;
                this.frameCounter = 0L;
                this.corePaused = false;

                // Both callbacks run on the UI thread via post, not on the GL thread.
                post(() -> onLoaded.invoke(created));
            } catch (Throwable t) {
                String msg = t.getMessage();
                post(() -> onError.invoke(msg != null ? msg : t.getClass().getSimpleName()));
            } finally {
                this.loading = false;
            }
        });
    }

    public final void destroyCore() {
        // The handle is cleared before queuing destruction so onDrawFrame sees 0 and stops calling
        // the core; nativeDestroy then runs on the GL thread after any frame already in progress
        // there.
        long value = this.handle;
        this.handle = 0L;

        if (value != 0L) {
            queueEvent(() -> {
                try {
                    NativeRetroCore.INSTANCE.nativeDestroy(value);
                } catch (Throwable ignored) {
                }
            });
        }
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

    public final void setEmulatedFrame(long frame) {
        // Negatives become 0, so the next completed frame is numbered 1.
        this.frameCounter = Math.max(0L, frame);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ready.set(true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Clamped to at least 1x1 so a zero-sized surface never sets an empty viewport.
        android.opengl.GLES20.glViewport(0, 0, Math.max(width, 1), Math.max(height, 1));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long value = this.handle;
        // With no core or while paused, the surface is cleared to opaque black and no frame runs,
        // so the counter stays put.
        if (value == 0L || this.corePaused) {
            android.opengl.GLES20.glClearColor(0f, 0f, 0f, 1f);
            android.opengl.GLES20.glClear(android.opengl.GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }

        // The listener gets the number of the frame about to run; if nativeRunFrame does not
        // return 1 the counter stays, so counter 10 offers 11 again on the next draw.
        long nextFrame = this.frameCounter + 1L;

        try {
            Function1<Long, Unit> listener = this.frameListener;
            if (listener != null) {
                listener.invoke(nextFrame);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Roda o frame na thread GL; o buffer de pixels é mínimo (1x1).
            int rc = NativeRetroCore.INSTANCE.nativeRunFrame(value, dummyPixels, 1, 1);
            if (rc == 1) {
                this.frameCounter = nextFrame;
            }
        } catch (Throwable ignored) {
            // Keep render loop alive.
        }
    }
}

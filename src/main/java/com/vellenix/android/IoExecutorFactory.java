/*
 * Builds the executor for poster downloads: a fixed pool of two threads. PosterCache wraps
 * INSTANCE in LazyKt.lazy, so the pool is created on first use and then shared.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Lambda;

final class IoExecutorFactory extends Lambda implements Function0 {
    public static final IoExecutorFactory INSTANCE = new IoExecutorFactory();

    IoExecutorFactory() {
        super(0);
    }

    private static final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "poster-cache-io");
        // Priority 4 is one step below Thread.NORM_PRIORITY (5), so these threads yield to
        // normal-priority work.
        t.setPriority(4);
        return t;
    }

    @Override
    public final ExecutorService invoke() {
        return Executors.newFixedThreadPool(2, r -> {
            return IoExecutorFactory.newThread(r);
        });
    }
}

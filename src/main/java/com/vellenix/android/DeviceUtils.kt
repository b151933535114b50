package com.vellenix.android

import android.content.Context

/**
 * Sizes that depend on the device: a TV loads smaller pages and prefetches fewer posters, and
 * posters are decoded no larger than half the screen's shorter side (2:3).
 */
object DeviceUtils {
    fun isTv(context: Context): Boolean = TvDeviceDetector.isTvDevice(context)

    fun gridPageSize(context: Context): Int = if (isTv(context)) 24 else 48

    fun pageSizeFor(context: Context): Int = gridPageSize(context)

    fun getPageSize(context: Context): Int = gridPageSize(context)

    fun posterPrefetchCount(context: Context): Int = if (isTv(context)) 12 else 30

    fun prefetchLimit(context: Context): Int = posterPrefetchCount(context)

    fun maxPosterSize(context: Context): Pair<Int, Int> {
        val metrics = context.resources.displayMetrics
        val width = (minOf(metrics.widthPixels, metrics.heightPixels) / 2).coerceAtLeast(80)
        return width to width * 3 / 2
    }

    fun getTargetSize(context: Context): Pair<Int, Int> = maxPosterSize(context)
}

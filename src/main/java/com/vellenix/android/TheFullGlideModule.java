/*
 * Configures Glide for the whole app through an annotated AppGlideModule. Manifest module parsing
 * is off, registered components stay at Glide's defaults, and the disk cache goes in the app's
 * internal cache directory.
 */
package com.vellenix.android;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;

@GlideModule
public final class TheFullGlideModule extends com.bumptech.glide.module.AppGlideModule {
    /**
     * Returning false stops Glide from scanning the manifest for GlideModule entries.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry registry) {
        super.registerComponents(context, glide, registry);
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Disk cache named "glide_cache", limited to 120 MiB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide_cache", 120 * 1024 * 1024));
    }
}

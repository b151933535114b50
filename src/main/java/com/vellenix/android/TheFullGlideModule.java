package com.vellenix.android;

import Q.f_2;

import android.content.Context;

import com.bumptech.glide.d_2;

public final class TheFullGlideModule extends c0.a_2 {
    @Override
    public boolean c() {
        return false;
    }

    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, com.bumptech.glide.j_2 registry) {
        super.a(context, glide, registry);
    }

    @Override
    public void b(Context context, d_2 builder) {
        // Disk cache named "glide_cache", limited to 120 MiB
        builder.b(new f_2(context, "glide_cache", 120 * 1024 * 1024));
    }
}

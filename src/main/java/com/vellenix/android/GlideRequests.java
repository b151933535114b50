/*
 * Glide request source whose builders come out as GlideRequestBuilder and whose stored options
 * come out as GlideRequestOptions. b makes each typed builder from this object's fields b and c.
 * The other overrides call super and cast the result. ae converts any foreign options before
 * handing them on.
 */
package com.vellenix.android;

import android.content.Context;

import b0.r_2;

import com.bumptech.glide.l_2;

import java.io.File;

public class GlideRequests extends l_2 {
    public GlideRequests(com.bumptech.glide.c_2 glide, b0.l_2 scope, r_2 node, Context context) {
        super(glide, scope, node, context);
    }

    @Override
    public GlideRequestBuilder b(Class cls) {
        return new GlideRequestBuilder(this.b, this, cls, this.c);
    }

    @Override
    public GlideRequestBuilder o() {
        // These casts throw ClassCastException if super hands back a builder that did not come
        // from b.
        return (GlideRequestBuilder) super.o();
    }

    @Override
    public GlideRequestBuilder p() {
        return (GlideRequestBuilder) super.p();
    }

    @Override
    public GlideRequestBuilder h() {
        return (GlideRequestBuilder) super.h();
    }

    @Override
    public GlideRequestBuilder e() {
        return (GlideRequestBuilder) super.e();
    }

    @Override
    public GlideRequestBuilder v(File file) {
        return (GlideRequestBuilder) super.v(file);
    }

    @Override
    public GlideRequestBuilder x(Integer num) {
        return (GlideRequestBuilder) super.x(num);
    }

    @Override
    public GlideRequestBuilder y(Object obj) {
        return (GlideRequestBuilder) super.y(obj);
    }

    @Override
    public GlideRequestBuilder z(String str) {
        return (GlideRequestBuilder) super.z(str);
    }

    @Override
    protected void ae(e0.h_2 options) {
        // Typed options pass straight through. Any other options are copied with a onto a fresh
        // GlideRequestOptions, so super always gets the typed class.
        if (options instanceof GlideRequestOptions) {
            super.ae(options);
        } else {
            super.ae(new GlideRequestOptions().a(options));
        }
    }
}

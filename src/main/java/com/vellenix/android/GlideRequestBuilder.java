/*
 * Narrows the return type of each chained call on the Glide base class k_2 to GlideRequestBuilder,
 * so callers keep chaining without casts. Every override calls super with the same arguments and
 * casts the result. If super returns an object of some other class, the cast throws
 * ClassCastException at that call. GlideRequests.b creates the instances.
 */
package com.vellenix.android;

import M.f_2;
import M.m_2;

import V.o_2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.k_2;
import com.bumptech.glide.l_2;

import java.io.File;

public class GlideRequestBuilder extends k_2 implements Cloneable {
    /**
     * Package-private; GlideRequests.b calls it with its own glide handle, itself as the request
     * source, the class and its context.
     */
    GlideRequestBuilder(com.bumptech.glide.c_2 glide, l_2 requests, Class cls, Context context) {
        super(glide, requests, cls, context);
    }

    /**
     * L, M, N and O take no argument; like the rest, they pass straight to super and only narrow
     * the type.
     */
    @Override
    public GlideRequestBuilder L() {
        return (GlideRequestBuilder) super.L();
    }

    @Override
    public GlideRequestBuilder M() {
        return (GlideRequestBuilder) super.M();
    }

    @Override
    public GlideRequestBuilder N() {
        return (GlideRequestBuilder) super.N();
    }

    @Override
    public GlideRequestBuilder O() {
        return (GlideRequestBuilder) super.O();
    }

    @Override
    public GlideRequestBuilder R(int i, int i2) {
        return (GlideRequestBuilder) super.R(i, i2);
    }

    @Override
    public GlideRequestBuilder S(int i) {
        return (GlideRequestBuilder) super.S(i);
    }

    @Override
    public GlideRequestBuilder T(Drawable drawable) {
        return (GlideRequestBuilder) super.T(drawable);
    }

    @Override
    public GlideRequestBuilder U(com.bumptech.glide.h_2 value) {
        return (GlideRequestBuilder) super.U(value);
    }

    /**
     * Z takes an option key of type M.h_2 and a value of any type, and the pair goes to super
     * unchanged.
     */
    @Override
    public GlideRequestBuilder Z(M.h_2 option, Object value) {
        return (GlideRequestBuilder) super.Z(option, value);
    }

    @Override
    public GlideRequestBuilder a0(f_2 value) {
        return (GlideRequestBuilder) super.a0(value);
    }

    @Override
    public GlideRequestBuilder b0(float f) {
        return (GlideRequestBuilder) super.b0(f);
    }

    @Override
    public GlideRequestBuilder c0(boolean z) {
        return (GlideRequestBuilder) super.c0(z);
    }

    @Override
    public GlideRequestBuilder H0(float f) {
        return (GlideRequestBuilder) super.H0(f);
    }

    @Override
    public GlideRequestBuilder e0(m_2 value) {
        return (GlideRequestBuilder) super.e0(value);
    }

    @Override
    public GlideRequestBuilder j0(boolean z) {
        return (GlideRequestBuilder) super.j0(z);
    }

    /**
     * The cast holds when super.clone returns a copy of this runtime class, as Object.clone does;
     * the copy is a separate builder.
     */
    @Override
    public GlideRequestBuilder clone() {
        return (GlideRequestBuilder) super.clone();
    }

    @Override
    public GlideRequestBuilder e() {
        return (GlideRequestBuilder) super.e();
    }

    @Override
    public GlideRequestBuilder d() {
        return (GlideRequestBuilder) super.d();
    }

    /**
     * h takes a Class; the argument is forwarded unchanged and the builder keeps its own type.
     */
    @Override
    public GlideRequestBuilder h(Class cls) {
        return (GlideRequestBuilder) super.h(cls);
    }

    @Override
    public GlideRequestBuilder j(O.j_2 value) {
        return (GlideRequestBuilder) super.j(value);
    }

    @Override
    public GlideRequestBuilder k() {
        return (GlideRequestBuilder) super.k();
    }

    @Override
    public GlideRequestBuilder l() {
        return (GlideRequestBuilder) super.l();
    }

    @Override
    public GlideRequestBuilder m(o_2 value) {
        return (GlideRequestBuilder) super.m(value);
    }

    @Override
    public GlideRequestBuilder n(int i) {
        return (GlideRequestBuilder) super.n(i);
    }

    @Override
    public GlideRequestBuilder o(Drawable drawable) {
        return (GlideRequestBuilder) super.o(drawable);
    }

    @Override
    public GlideRequestBuilder p(int i) {
        return (GlideRequestBuilder) super.p(i);
    }

    /**
     * a takes an options object of type e0.a_2; it is forwarded as given, without the wrapping
     * that GlideRequests.ae applies.
     */
    @Override
    public GlideRequestBuilder a(e0.a_2 options) {
        return (GlideRequestBuilder) super.a(options);
    }

    @Override
    public GlideRequestBuilder k0(e0.g_2 value) {
        return (GlideRequestBuilder) super.k0(value);
    }

    /**
     * A0, z0, B0 and y0 take an Object, an Integer, a String and a File in turn; each returns this
     * typed builder so more calls can follow.
     */
    @Override
    public GlideRequestBuilder A0(Object obj) {
        return (GlideRequestBuilder) super.A0(obj);
    }

    @Override
    public GlideRequestBuilder q0(k_2 builder) {
        // Accepts a plain k_2 builder as its argument yet still returns this typed class.
        return (GlideRequestBuilder) super.q0(builder);
    }

    @Override
    public GlideRequestBuilder z0(Integer num) {
        return (GlideRequestBuilder) super.z0(num);
    }

    @Override
    public GlideRequestBuilder B0(String str) {
        return (GlideRequestBuilder) super.B0(str);
    }

    @Override
    public GlideRequestBuilder y0(File file) {
        return (GlideRequestBuilder) super.y0(file);
    }
}

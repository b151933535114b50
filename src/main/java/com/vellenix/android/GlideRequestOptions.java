/*
 * Typed options class over the Glide base class e0.h_2. Each override forwards to super and casts
 * back to GlideRequestOptions, so chains of option calls keep this type. GlideRequests.ae relies
 * on it: options of any other class are copied onto a new instance before they are stored. A cast
 * throws ClassCastException if super ever returns another class.
 */
package com.vellenix.android;

import M.b_2;
import M.f_2;
import M.m_2;

import V.o_2;

import android.graphics.drawable.Drawable;

/**
 * Final, so no subclass can change how these casts behave.
 */
public final class GlideRequestOptions extends e0.h_2 implements Cloneable {
    @Override
    public GlideRequestOptions L() {
        return (GlideRequestOptions) super.L();
    }

    @Override
    public GlideRequestOptions M() {
        return (GlideRequestOptions) super.M();
    }

    @Override
    public GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    public GlideRequestOptions R(int i, int i2) {
        return (GlideRequestOptions) super.R(i, i2);
    }

    @Override
    public GlideRequestOptions S(int i) {
        return (GlideRequestOptions) super.S(i);
    }

    @Override
    public GlideRequestOptions T(Drawable drawable) {
        return (GlideRequestOptions) super.T(drawable);
    }

    @Override
    public GlideRequestOptions U(com.bumptech.glide.h_2 value) {
        return (GlideRequestOptions) super.U(value);
    }

    @Override
    public GlideRequestOptions Z(M.h_2 option, Object value) {
        return (GlideRequestOptions) super.Z(option, value);
    }

    @Override
    public GlideRequestOptions a0(f_2 value) {
        return (GlideRequestOptions) super.a0(value);
    }

    @Override
    public GlideRequestOptions b0(float f) {
        return (GlideRequestOptions) super.b0(f);
    }

    @Override
    public GlideRequestOptions c0(boolean z) {
        return (GlideRequestOptions) super.c0(z);
    }

    /**
     * d0 exists here but not on GlideRequestBuilder; it takes one int and forwards it.
     */
    @Override
    public GlideRequestOptions d0(int i) {
        return (GlideRequestOptions) super.d0(i);
    }

    @Override
    public GlideRequestOptions e0(m_2 value) {
        return (GlideRequestOptions) super.e0(value);
    }

    /**
     * The only final override; the varargs array goes to super as the caller built it, even when
     * it is empty.
     */
    @Override
    public final GlideRequestOptions i0(m_2... values) {
        return (GlideRequestOptions) super.i0(values);
    }

    @Override
    public GlideRequestOptions j0(boolean z) {
        return (GlideRequestOptions) super.j0(z);
    }

    /**
     * Copies keep this type as long as super.clone copies the runtime class, as Object.clone does.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    @Override
    public GlideRequestOptions h(Class cls) {
        return (GlideRequestOptions) super.h(cls);
    }

    /**
     * c, i and q are no-argument calls found on the options class only, each forwarded to super
     * unchanged.
     */
    @Override
    public GlideRequestOptions i() {
        return (GlideRequestOptions) super.i();
    }

    @Override
    public GlideRequestOptions j(O.j_2 value) {
        return (GlideRequestOptions) super.j(value);
    }

    @Override
    public GlideRequestOptions k() {
        return (GlideRequestOptions) super.k();
    }

    @Override
    public GlideRequestOptions l() {
        return (GlideRequestOptions) super.l();
    }

    @Override
    public GlideRequestOptions m(o_2 value) {
        return (GlideRequestOptions) super.m(value);
    }

    @Override
    public GlideRequestOptions n(int i) {
        return (GlideRequestOptions) super.n(i);
    }

    @Override
    public GlideRequestOptions o(Drawable drawable) {
        return (GlideRequestOptions) super.o(drawable);
    }

    @Override
    public GlideRequestOptions p(int i) {
        return (GlideRequestOptions) super.p(i);
    }

    @Override
    public GlideRequestOptions q() {
        return (GlideRequestOptions) super.q();
    }

    /**
     * r takes a value of type M.b_2 and forwards it unchanged.
     */
    @Override
    public GlideRequestOptions r(b_2 value) {
        return (GlideRequestOptions) super.r(value);
    }

    /**
     * GlideRequests.ae calls this on a fresh instance to pull in options of another class, so the
     * result is typed.
     */
    @Override
    public GlideRequestOptions a(e0.a_2 options) {
        return (GlideRequestOptions) super.a(options);
    }
}

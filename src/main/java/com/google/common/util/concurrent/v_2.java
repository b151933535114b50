/*
 * A final subclass of a_2.j_2 that can only be created through ag, and whose three overrides just
 * call the superclass, making those methods public.
 */
package com.google.common.util.concurrent;

public final class v_2 extends a_2.j_2 {
    private v_2() {}

    public static v_2 ag() {
        return new v_2();
    }

    @Override
    public boolean ac(Object value) {
        return super.ac(value);
    }

    @Override
    public boolean ad(Throwable throwable) {
        return super.ad(throwable);
    }

    @Override
    public boolean ae(o_2 listenableFuture) {
        return super.ae(listenableFuture);
    }
}

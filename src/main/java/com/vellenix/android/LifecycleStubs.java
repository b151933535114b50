/*
 * Provides one static method, noOp, which does nothing when called.
 */
package com.vellenix.android;

public abstract class LifecycleStubs {
    public static void noOp() {
    }
}

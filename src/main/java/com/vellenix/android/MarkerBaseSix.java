/*
 * Declares an empty abstract class; it cannot be instantiated directly.
 */
package com.vellenix.android;

public abstract class MarkerBaseSix {
}

/*
 * Declares an empty abstract class that only subclasses can extend.
 */
package com.vellenix.android;

public abstract class MarkerBaseU6 {
}

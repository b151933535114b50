/*
 * Declares an empty abstract class with no members of its own.
 */
package com.vellenix.android;

public abstract class PlaceholderBaseB {
}

/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.vellenix.android;

public abstract class AbstractBase {
}

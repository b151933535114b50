/*
 * Declares an empty abstract class whose body holds no members at all.
 */
package com.vellenix.android;

public abstract class BaseStub {
}

/*
 * Declares an abstract class with no members, so it adds no behavior.
 */
package com.vellenix.android;

public abstract class EmptyBaseB {
}

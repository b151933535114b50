/*
 * Declares an empty abstract base type with no members for subclasses.
 */
package com.vellenix.android;

public abstract class BaseListItem {}

/*
 * Declares an abstract class with no members.
 */
package com.vellenix.android;

public abstract class CacheSettings {}

/*
 * Empty abstract base class with no members or behaviour of its own.
 */
package com.vellenix.android;

public abstract class AbstractBase2 {
}

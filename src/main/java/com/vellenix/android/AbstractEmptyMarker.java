/*
 * Empty abstract class with no members, so extending it adds nothing.
 */
package com.vellenix.android;

public abstract class AbstractEmptyMarker {

}

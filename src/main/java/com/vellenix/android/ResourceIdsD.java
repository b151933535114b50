/*
 * Two resource ids, each field holding its own literal value.
 */
package com.vellenix.android;

public abstract class ResourceIdsD {
   public static int id2131951653 = 2131951653;
   public static int id2131951774 = 2131951774;
}

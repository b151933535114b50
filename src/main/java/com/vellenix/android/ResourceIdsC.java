/*
 * Resource ids as static ints: one literal, a cast receiver string and a menu.
 */
package com.vellenix.android;

public abstract class ResourceIdsC {
   public static int id2131689472 = 2131689472;
   public static int castReceiverAppId = R.string.castReceiverAppId;
   public static int expandedControls = R.menu.expanded_controls;
}

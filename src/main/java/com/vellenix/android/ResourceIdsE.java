/*
 * Style ids: one literal, and two names for R.style.DialogTheme.
 */
package com.vellenix.android;

public abstract class ResourceIdsE {
   public static int id2132017324 = 2132017324;
   public static int dialog_theme = R.style.DialogTheme;
   public static int dialogTheme = R.style.DialogTheme;
}

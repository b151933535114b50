/*
 * Copies a cutout mode value into the window layout parameters as given, without checking it.
 */
package com.vellenix.android;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
   public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
      layoutParams.layoutInDisplayCutoutMode = mode;
   }
}

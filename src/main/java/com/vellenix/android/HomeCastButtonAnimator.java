/*
 * A no-argument callback that restores the cast button's scale and elevation and removes an
 * overlay from its container, using values captured at construction.
 */
package com.vellenix.android;

import android.widget.FrameLayout;

import androidx.mediarouter.app.MediaRouteButton;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class HomeCastButtonAnimator extends Lambda implements Function0 {
   final MediaRouteButton castButton;
   final float scaleX;
   final float scaleY;
   final float elevation;
   final FrameLayout container;
   final FrameLayout overlay;

   /**
    * Each step has its own try, so a failure in one still lets the later steps run. The scale
    * animates over 160 ms, while the elevation change and the overlay removal happen at once.
    */
   public final void run() {
      try {
         this.castButton.animate().scaleX(this.scaleX).scaleY(this.scaleY).setDuration(160L).start();
      } catch (Throwable ignored) {
      }

      try {
         this.castButton.setElevation(this.elevation);
      } catch (Throwable ignored) {
      }

      try {
         this.container.removeView(this.overlay);
      } catch (Throwable ignored) {
      }

   }

   /**
    * Runs run and returns Unit so the object can serve as a Kotlin Function0.
    */
   @Override
   public Object invoke() {
      this.run();
      return Unit.INSTANCE;
   }

   HomeCastButtonAnimator(MediaRouteButton castButton, float scaleX, float scaleY, float elevation, FrameLayout container, FrameLayout overlay) {
      super(0);
      this.castButton = castButton;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.elevation = elevation;
      this.container = container;
      this.overlay = overlay;
   }
}

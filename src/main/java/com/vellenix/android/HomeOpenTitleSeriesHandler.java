/*
 * A no-argument callback bound to one title that opens it as a series through
 * HomeActivity.openSeriesOrMovie. It passes both the raw title and the display title that
 * HomeActivity.getDisplayTitle derives from it.
 */
package com.vellenix.android;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class HomeOpenTitleSeriesHandler extends Lambda implements Function0 {
   final HomeActivity activity;
   final String title;

   public final void run() {
      HomeActivity.openSeriesOrMovie(this.activity, "series", this.title, HomeActivity.getDisplayTitle(this.activity, this.title));
   }

   @Override
   public Object invoke() {
      this.run();
      return Unit.INSTANCE;
   }

   HomeOpenTitleSeriesHandler(HomeActivity activity, String title) {
      super(0);
      this.activity = activity;
      this.title = title;
   }
}

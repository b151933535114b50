/*
 * A no-argument callback that opens MoviesActivity through HomeActivity.startActivityStatic.
 * invoke runs it and returns Unit so it can serve as a Kotlin Function0.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class HomeOpenMoviesHandler extends Lambda implements Function0 {
   final HomeActivity activity;

   public final void run() {
      HomeActivity.startActivityStatic(this.activity, new Intent(this.activity, MoviesActivity.class));
   }

   @Override
   public Object invoke() {
      this.run();
      return Unit.INSTANCE;
   }

   HomeOpenMoviesHandler(HomeActivity activity) {
      super(0);
      this.activity = activity;
   }
}

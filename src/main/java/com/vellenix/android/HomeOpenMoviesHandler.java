package com.vellenix.android;

import android.content.Intent;

import z1.Lambda;
import y1.Function0;
import k1.Unit;

/**
 * No-argument callback that opens the movies catalog through HomeActivity's launcher.
 */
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

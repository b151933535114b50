/*
 * A one-argument callback that opens a MovieItem. Items with a url start PlayerActivity; the rest
 * are treated as series and open SeriesDetailsActivity, both through
 * HomeActivity.startActivityStatic.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class HomeMovieClickHandler extends Lambda implements Function1 {
   final HomeActivity activity;

   public final void invoke(MovieItem itemRef) {
      Intent intent;
      // An empty url marks the item as a series. For example, an item with url "" sends its name,
      // logo and category as the serie, poster and category extras.
      if (itemRef.getUrl().length() > 0) {
         HomeActivity target = this.activity;
         intent = (new Intent(this.activity, PlayerActivity.class)).putExtra("title", itemRef.getName()).putExtra("url", itemRef.getUrl()).putExtra("logo", itemRef.getLogo());
         HomeActivity.startActivityStatic(target, intent);
      } else {
         HomeActivity target = this.activity;
         intent = (new Intent(this.activity, SeriesDetailsActivity.class)).putExtra("serie", itemRef.getName()).putExtra("poster", itemRef.getLogo()).putExtra("category", itemRef.getCategory());
         HomeActivity.startActivityStatic(target, intent);
      }

   }

   /**
    * Casts the untyped argument to MovieItem and returns Unit for Kotlin callers.
    */
   @Override
   public Object invoke(Object p1) {
      this.invoke((MovieItem)p1);
      return Unit.INSTANCE;
   }

   HomeMovieClickHandler(HomeActivity activity) {
      super(1);
      this.activity = activity;
   }
}

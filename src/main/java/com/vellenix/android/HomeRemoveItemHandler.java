/*
 * A two-argument callback that drops a continue-watching entry. It removes the record from the
 * repository and the row at the given index from the shared list.
 */
package com.vellenix.android;

import java.util.ArrayList;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class HomeRemoveItemHandler extends Lambda implements Function2 {
   final HomeActivity activity;
   final ArrayList items;

   public final void invoke(MovieItem item, int idx) {
      try {
         // Movies are keyed by url and series (empty url) by name. A repository failure is
         // ignored, and the row is still removed.
         if (item.getUrl().length() > 0) {
            HomeActivity.getRepositoryStatic(this.activity).removeContinueWatching("movie", item.getUrl());
         } else {
            HomeActivity.getRepositoryStatic(this.activity).removeContinueWatching("series", item.getName());
         }
      } catch (Exception ignored) {
      }

      // The bounds check turns a stale or negative index into a no-op, e.g. idx 3 on a 3-item list
      // removes nothing.
      if (idx >= 0 && idx < this.items.size()) {
         this.items.remove(idx);
      }

   }

   @Override
   public Object invoke(Object p1, Object p2) {
      this.invoke((MovieItem)p1, ((Number)p2).intValue());
      return Unit.INSTANCE;
   }

   HomeRemoveItemHandler(HomeActivity activity, ArrayList items) {
      super(2);
      this.activity = activity;
      this.items = items;
   }
}

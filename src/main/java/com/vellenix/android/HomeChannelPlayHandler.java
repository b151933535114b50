/*
 * A one-argument callback that opens PlayerActivityTv for a tapped channel through
 * HomeActivity.startActivityStatic. It passes the channel's url, name, logo and id as extras.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class HomeChannelPlayHandler extends Lambda implements Function1 {
   final HomeActivity activity;

   public final void invoke(ChannelItem c) {
      HomeActivity target = this.activity;
      Intent intent = (new Intent(this.activity, PlayerActivityTv.class)).putExtra("url", c.getUrl()).putExtra("nome", c.getName()).putExtra("logo", c.getLogo()).putExtra("stream_id", c.getId());
      HomeActivity.startActivityStatic(target, intent);
   }

   /**
    * Untyped entry point that casts its argument to ChannelItem, so any other type throws
    * ClassCastException.
    */
   @Override
   public Object invoke(Object p1) {
      this.invoke((ChannelItem)p1);
      return Unit.INSTANCE;
   }

   HomeChannelPlayHandler(HomeActivity activity) {
      super(1);
      this.activity = activity;
   }
}

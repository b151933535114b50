/*
 * A one-argument callback that hands a tapped GameItem to HomeActivity.openChannelStatic, first
 * casting the untyped argument to GameItem.
 */
package com.vellenix.android;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

final class HomeOpenChannelHandler extends Lambda implements Function1 {
   final HomeActivity activity;

   public final void invoke(GameItem g) {
      HomeActivity.openChannelStatic(this.activity, g);
   }

   @Override
   public Object invoke(Object p1) {
      this.invoke((GameItem)p1);
      return Unit.INSTANCE;
   }

   HomeOpenChannelHandler(HomeActivity activity) {
      super(1);
      this.activity = activity;
   }
}

package com.vellenix.android;

import K1.FormBody;
import K1.Request;

import k1.Unit;

import y1.Function0;

import z1.Lambda;

/**
 * Sends one prebuilt status form to the heartbeat URL. The response is closed and every failure is
 * swallowed.
 */
final class ReportTask extends Lambda implements Function0 {
   final FormBody body;
   final SeriesPlayerActivity activity;

   ReportTask(FormBody body, SeriesPlayerActivity activity) {
      super(0);
      this.body = body;
      this.activity = activity;
   }

   @Override
   public Object invoke() {
      this.invoke_2();
      return Unit.a;
   }

   public final void invoke_2() {
      try {
         Request request = (new Request.Builder()).k(PanelApi.getHeartbeatUrl()).h(this.body).b();
         this.activity.getHttpClient().a(request).b().close();
      } catch (Exception ignored) {
      }
   }
}

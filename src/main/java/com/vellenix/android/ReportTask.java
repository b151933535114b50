/*
 * Sends one heartbeat: it posts a prepared form body to the panel's heartbeat URL with the
 * activity's HTTP client, closes the response and drops any failure. It is a Kotlin no-argument
 * function so a thread starter can run it.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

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
      return Unit.INSTANCE;
   }

   public final void invoke_2() {
      try {
         Request request = (new Request.Builder()).url(PanelApi.getHeartbeatUrl()).post(this.body).build();
         this.activity.getHttpClient().newCall(request).execute().close();
      } catch (Exception ignored) {
      }
   }
}

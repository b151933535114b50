/*
 * Sends one playback report as a zero-argument Kotlin function: it POSTs the prepared form body to
 * PanelApi.getHeartbeatUrl() with the activity's OkHttpClient. The call blocks, so PlayerActivity
 * runs it on a separate thread.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class PlaybackReportTask extends Lambda implements Function0 {
    final FormBody body;
    final PlayerActivity activity;

    PlaybackReportTask(FormBody body, PlayerActivity activity) {
        super(0);
        this.body = body;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        sendReport();
        return Unit.INSTANCE;
    }

    public final void sendReport() {
        try {
            Request request = new Request.Builder()
                    .url(PanelApi.getHeartbeatUrl())
                    .post(this.body)
                    .build();
            // Closing the response releases the connection. Any failure is dropped, so a missed
            // report just waits for the next heartbeat.
            PlayerActivity.getHttpClient(this.activity).newCall(request).execute().close();
        } catch (Exception ignored) {
        }
    }
}

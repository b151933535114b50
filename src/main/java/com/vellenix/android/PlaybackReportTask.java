package com.vellenix.android;

import K1.ac_2;
import K1.s_2;

import k1.u_2;

import y1.a_2;

import z1.l_2;

/**
 * This sends one heartbeat POST with the form body built by PlayerActivity, using its HTTP client.
 * The response is closed unread, and every failure is dropped.
 */
final class PlaybackReportTask extends l_2 implements a_2 {
    final s_2 body;
    final PlayerActivity activity;

    PlaybackReportTask(s_2 body, PlayerActivity activity) {
        super(0);
        this.body = body;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        sendReport();
        return u_2.a;
    }

    public final void sendReport() {
        try {
            ac_2 request = new ac_2.a_2()
                    .k(PanelApi.getHeartbeatUrl())
                    .h(this.body)
                    .b();
            PlayerActivity.getHttpClient(this.activity).a(request).b().close();
        } catch (Exception ignored) {
        }
    }
}

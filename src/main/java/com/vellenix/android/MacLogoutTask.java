package com.vellenix.android;

import G1.StringsKt;

import K1.FormBody;
import K1.Request;
import K1.Response;
import K1.ResponseBody;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import k1.Unit;

import w1.CloseableKt;

import y1.Function0;

import z1.Lambda;

/**
 * Asks the panel to clear this MAC's credentials after a local logout. The callback is always
 * delivered, even when the request is skipped or fails.
 */
final class MacLogoutTask extends Lambda implements Function0 {
    final String mac;
    final Context context;
    final String reason;
    final SessionManager2.SessionSnapshot snapshot;
    final Function0 callback;

    MacLogoutTask(String mac, Context context, String reason, SessionManager2.SessionSnapshot snapshot, Function0 callback) {
        super(0);
        this.mac = mac;
        this.context = context;
        this.reason = reason;
        this.snapshot = snapshot;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        invokeBody();
        return Unit.INSTANCE;
    }

    public final void invokeBody() {
        try {
            // With an empty MAC no request is sent, but the callback below still runs.
            if (!StringsKt.u(this.mac)) {
                // The expected token and signature come from the snapshot taken before local
                // clearing, so the panel can match the session being ended. Each request carries a
                // fresh logout event id.
                FormBody formBody = new FormBody.Builder(null, 1, null)
                        .a("api_action", "clear_mac_credentials")
                        .a("mac", this.mac)
                        .a("device_type", TvDeviceDetector.getDeviceTypeName(this.context))
                        .a("reason", this.reason)
                        .a("expected_session_token", this.snapshot.getToken())
                        .a("expected_credentials_signature", this.snapshot.getCredentialsSignature())
                        .a("logout_event_id", SessionManager2.INSTANCE.generateUuid())
                        .b();

                Request request = new Request.Builder()
                        .k(PanelApi.PanelRoutes.getUsersUrl())
                        .h(formBody)
                        .b();

                Response response = MacPanelClient.access$getClient(MacPanelClient.INSTANCE).a(request).b();
                try {
                    // The body is read out before the response is closed. Its content is not used.
                    ResponseBody responseBody = response.b();
                    if (responseBody != null) {
                        responseBody.aj();
                    }
                } finally {
                    CloseableKt.a(response, null);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The callback runs on the main thread, or directly if posting fails
            final Function0 finalCallback = this.callback;
            if (finalCallback != null) {
                try {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        runCallback(finalCallback);
                    });
                } catch (Exception e) {
                    finalCallback.invoke();
                }
            }
        }
    }

    private static final void runCallback(final Function0 callback) {
        callback.invoke();
    }
}

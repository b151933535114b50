/*
 * Background job that asks the panel to clear a MAC's credentials and then hands control back
 * through an optional callback. MacPanelClient.clearMacCredentials runs it on its own thread. The
 * session snapshot it carries is taken before the local session is cleared, so the request sends
 * the token and signature that were current at logout. Every failure is swallowed, and the
 * callback is scheduled whether or not the request was sent.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class MacLogoutTask extends Lambda implements Function0 {
    final String mac;
    final Context context;
    final String reason;
    final PanelSessionManager.Snapshot snapshot;
    final Function0 callback;

    MacLogoutTask(String mac, Context context, String reason, PanelSessionManager.Snapshot snapshot, Function0 callback) {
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
            // A blank MAC skips the network call entirely, but the finally block below still
            // delivers the callback.
            if (!StringsKt.isBlank(this.mac)) {
                // Each run sends a fresh logout_event_id from PanelSessionManager, while the
                // expected_* fields come from the snapshot rather than the current session.
                FormBody formBody = new FormBody.Builder()
                        .add("api_action", "clear_mac_credentials")
                        .add("mac", this.mac)
                        .add("device_type", TvDeviceDetector.getDeviceTypeName(this.context))
                        .add("reason", this.reason)
                        .add("expected_session_token", this.snapshot.getToken())
                        .add("expected_credentials_signature", this.snapshot.getCredentialsSignature())
                        .add("logout_event_id", PanelSessionManager.instance.generateUuid())
                        .build();

                Request request = new Request.Builder()
                        .url(PanelApi.PanelRoutes.users())
                        .post(formBody)
                        .build();

                Response response = MacPanelClient.access$getClient(MacPanelClient.INSTANCE).newCall(request).execute();
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // The reply text is read and discarded because only the request itself
                        // matters; the response is closed afterwards on every path.
                        responseBody.string();
                    }
                } finally {
                    CloseableKt.closeFinally(response, null);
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

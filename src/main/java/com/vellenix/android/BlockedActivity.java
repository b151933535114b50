/*
 * Shows a blocking screen whose background, logo, title, message and optional QR code come from
 * the "block_screen" preferences, and polls whether the block has been lifted. onCreate fills the
 * views and schedules maintenancePoller after 2 seconds; the poller and the retry button both call
 * checkMaintenance. checkMaintenance resolves an id from the stored user record or the device,
 * then runs MaintenanceCheck on a background thread. MaintenanceCheck queries MacPanelClient and
 * hands the result back to the UI thread. On release it clears the preferences and restarts into
 * home or login; a still-blocked result from a manual retry appends a note. onDestroy drops all
 * pending posts, which stops the poller.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class BlockedActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread when a check starts and cleared only in handleReleaseResult, so at
     * most one background check runs at a time and poller ticks during a check are skipped.
     */
    private boolean checkInProgress;

    private final Runnable maintenancePoller;

    private final void checkMaintenance(boolean updateMessage) {
        // Closing screens start no new thread.
        if (!this.checkInProgress && !BlockedActivity.this.isFinishing() && !BlockedActivity.this.isDestroyed()) {
            this.checkInProgress = true;
            Map user;
            try {
                // Any failure reading the stored user counts as no user, which leads to the
                // device-id fallback below.
                user = new UserDatabase(BlockedActivity.this.getApplicationContext()).loadUser();
            }
            catch (Throwable th) {
                user = null;
            }
            String macSafe = user != null ? (String) user.get("mac") : null;
            if (macSafe == null) {
                macSafe = "";
            }
            // A missing or blank "mac" falls back to the device id; e.g. a user map without "mac"
            // gives "" and so DeviceMacId.getDeviceId.
            final String mac = StringsKt.isBlank(macSafe) ? DeviceMacId.getDeviceId(BlockedActivity.this.getApplicationContext()) : macSafe;

            // The release check runs on its own background thread
            ThreadsKt.thread(true, false, null, "maintenance-release-check", -1, new MaintenanceCheck(mac, updateMessage));
        }
    }

    private final void openUrl(String url, View it) {
        // Any failure here, such as no app handling the URI, is swallowed, so the tap does
        // nothing.
        try {
            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Throwable th) {
        }
    }

    private final void onRetryClicked(View it) {
        // true makes a still-blocked result append a notice to the message, which the silent
        // poller does not do.
        this.checkMaintenance(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views are filled, ahead of the PanelApi.ImageUrls lookup used for the
        // logo.
        PanelApi.initialize(this);
        this.setContentView(StringResIds.activityBlocked);
        SharedPreferences prefs = this.getSharedPreferences("block_screen", 0);
        final ImageView background = (ImageView)this.findViewById(ViewIds.blockedBackground);
        final ImageView logo = (ImageView)this.findViewById(ViewIds.blockedLogo);
        final TextView title = (TextView)this.findViewById(ViewIds.blockedTitle);
        final TextView message = (TextView)this.findViewById(ViewIds.blockedMessage);
        final ImageView qr = (ImageView)this.findViewById(ViewIds.blockedQrCode);
        final Button telegram = (Button)this.findViewById(ViewIds.blockedContactButton);
        Button retry = (Button)this.findViewById(ViewIds.blockedRetryButton);
        String backgroundUrl = prefs.getString("background_url", "");
        // Each preference read here is coerced from null to "" so the blank checks below always
        // get a String.
        if (backgroundUrl == null) {
            backgroundUrl = "";
        }

        if (!StringsKt.isBlank(backgroundUrl)) {
            ImageLoader2.instance.loadUrl(this, background, backgroundUrl);
        } else {
            // Without a stored URL the loader's default resource is used instead.
            ImageLoader2.loadResource$default(ImageLoader2.instance, this, background, 0, 4, null);
        }

        String logoUrl = prefs.getString("logo_url", "");
        if (logoUrl == null) {
            logoUrl = "";
        }
        // A blank stored logo URL falls back to the panel's logo URL.
        ImageLoader2.instance.loadIcon(this, logo, StringsKt.isBlank(logoUrl) ? PanelApi.ImageUrls.getLogoUrl() : logoUrl, 96);
        String titleText = prefs.getString("title", "Acesso bloqueado");
        if (titleText == null) {
            titleText = "";
        }

        // A blank stored title is replaced by the default title, whereas a blank message below is
        // shown as is.
        title.setText(StringsKt.isBlank(titleText) ? "Acesso bloqueado" : titleText);
        String messageText = prefs.getString("message", "Fale com o suporte para liberar seu acesso.");
        if (messageText == null) {
            messageText = "";
        }

        message.setText(messageText);
        String reason = prefs.getString("reason", "");
        if (reason == null) {
            reason = "";
        }

        String contact = prefs.getString("qrcode_payload", "");
        if (contact == null) {
            contact = "";
        }

        boolean showQrSetting = prefs.getBoolean("show_qrcode", true);
        // Maintenance blocks never show the QR even when show_qrcode is true; e.g. show_qrcode
        // true with reason "maintenance" gives false.
        boolean shouldShowQr = showQrSetting && !Intrinsics.areEqual(reason, "maintenance");
        // The generator may return null, which hides the QR view below just like the disabled
        // case.
        Bitmap qrBitmap = shouldShowQr ? QrCodeGenerator.generateInvertedQrCode(contact, 640) : null;
        if (qrBitmap != null) {
            qr.setImageBitmap(qrBitmap);
            qr.setVisibility(0);
        } else {
            qr.setVisibility(8);
        }

        // The contact button appears only when the QR is allowed and the payload is non-blank; its
        // tap opens the payload as a URI.
        telegram.setVisibility(shouldShowQr && !StringsKt.isBlank(contact) ? 0 : 8);
        final String link = contact;
        telegram.setOnClickListener((view) -> openUrl(link, view));
        retry.setOnClickListener((view) -> onRetryClicked(view));
        // First check after 2 seconds; the poller then re-posts itself every 5 seconds.
        handler.postDelayed(maintenancePoller, 2000L);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending poller and any other main-thread posts so no check starts after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public BlockedActivity() {
        // Re-checks the maintenance status every 5 seconds
        maintenancePoller = new Runnable() {
            @Override
            public void run() {
                checkMaintenance(false);
                // Re-posts even when checkMaintenance skipped because a check was still running.
                handler.postDelayed(this, 5000L);
            }
        };
    }

    /**
     * One background release lookup for a fixed id; its fields never change after construction.
     */
    private final class MaintenanceCheck extends Lambda<Unit> implements Function0<Unit> {
        private final String mac;
        private final boolean showFailureInQr;

        private void handleReleaseResult(BlockedActivity activity, MacPanelClient.LookupResult result, boolean showFailureInQr) {
            // Cleared first so the next poller tick or retry can start a new check whatever the
            // outcome.
            activity.checkInProgress = false;
            // A null result, from a lookup that threw, counts as still blocked; without
            // showFailureInQr nothing else happens.
            if (result == null || result.isBlocked()) {
                if (showFailureInQr) {
                    TextView messageView = (TextView)activity.findViewById(ViewIds.blockedMessage);
                    // Each manual retry that stays blocked appends another copy of this line.
                    messageView.append("\n\nA manutenção ainda está ativa.");
                    return;
                }

            } else {
                // Once released, every block-screen setting is removed before leaving.
                activity.getSharedPreferences("block_screen", 0).edit().clear().apply();
                boolean loggedIn;
                try {
                    Context applicationContext = activity.getApplicationContext();
                    // Any failure reading the database sends the user to login rather than home.
                    loggedIn = new UserDatabase(applicationContext).hasUser();
                } catch (Throwable th2) {
                    loggedIn = false;
                }

                Intent intent = new Intent(activity, loggedIn ? HomeActivity.class : LoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent.addFlags(268468224));
                // Closes the blocked screen after the new task has been started.
                activity.finish();
            }
        }

        @Override
        public Unit invoke() {
            this.runCheck();
            return Unit.INSTANCE;
        }

        public final void runCheck() {
            Context appContext = BlockedActivity.this.getApplicationContext();
            MacPanelClient.LookupResult lookup;
            try {
                // Any lookup failure becomes null, which handleReleaseResult treats as still
                // blocked.
                lookup = MacPanelClient.INSTANCE.lookup(appContext, mac);
            } catch (Throwable th) {
                lookup = null;
            }

            final MacPanelClient.LookupResult result = lookup;
            BlockedActivity activity = BlockedActivity.this;
            // Handling moves to the UI thread because it touches views and checkInProgress, which
            // checkMaintenance reads on the main thread.
            activity.runOnUiThread(() -> handleReleaseResult(activity, result, showFailureInQr));
        }

        MaintenanceCheck(String mac, boolean showFailureInQr) {
            super(0);
            this.mac = mac;
            this.showFailureInQr = showFailureInQr;
        }
    }
}

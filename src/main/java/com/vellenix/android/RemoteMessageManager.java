/*
 * Asks the panel for a message aimed at this device and shows it as a full-width dialog.
 * checkForMessages throttles calls with a stored timestamp and an in-progress flag, then posts the
 * device id on a background thread and filters the JSON reply. A message that passes goes to the
 * main thread, where showDialog builds the views and, when auto-close is set, starts a
 * CountdownTicker. The close button and the countdown both end in acknowledgeAndDismiss. It
 * records the message token so the message is not shown again, queues an acknowledgement post and
 * closes the dialog.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;



import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteMessageManager {

    /**
     * The preferences file holds the last acknowledged token and the last check time, so both
     * survive app restarts.
     */
    private static final String PREFS_NAME = "remote_message_mac";
    private static final String KEY_LAST_MESSAGE_TOKEN = "last_message_token";
    private static final String KEY_LAST_CHECK_AT = "last_check_at";
    private static final long CHECK_INTERVAL_MS = 12_000L;

    public static final RemoteMessageManager INSTANCE = new RemoteMessageManager();

    /**
     * One worker thread runs checks and acknowledgements in submission order, so an
     * acknowledgement waits behind any check still in flight.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A separate client without NetworkClient's token interceptors: 6 s timeouts and no retry on
     * connection failure, so each request gets one attempt.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build();

    /**
     * Set on the calling thread before work is queued and cleared in the worker's finally block,
     * so every return path, including the early returns inside the response block, releases it.
     */
    private static volatile boolean checkInProgress = false;

    private RemoteMessageManager() {}

    public final void checkForMessages(Activity activity) {
        if (checkInProgress) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong(KEY_LAST_CHECK_AT, 0L);
        // Example: last check at 100000 and now at 110000 gives 10000 < 12000, so the call
        // returns. The time is saved before the request, so a failed check also waits the full
        // interval.
        if (now - lastCheck < CHECK_INTERVAL_MS) return;

        String mac = DeviceMacId.getDeviceId(activity);
        // With no device id there is no request and no timestamp update, so the next call tries
        // again at once.
        if (StringsKt.isBlank(mac)) return;

        checkInProgress = true;
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply();

        executor.execute(() -> {
            try {
                FormBody body = new FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", TvDeviceDetector.getDeviceTypeName(activity))
                    .build();

                Request request = new Request.Builder()
                    .url(PanelApi.PanelRoutes.macMessage())
                    .post(body)
                    .build();

                try (Response response = client.newCall(request).execute()) {
                    String raw = response.body() != null ? response.body().string() : null;
                    if (raw == null) raw = "";
                    if (!response.isSuccessful() || StringsKt.isBlank(raw)) return;

                    // A body that is not a JSON object throws here and is swallowed by the catch
                    // below.
                    JSONObject json = new JSONObject(raw);
                    if (!json.optBoolean("show_message", false)) return;

                    String messageId = StringsKt.trim(json.optString("message_id", "")).toString();
                    if (StringsKt.isBlank(messageId)) return;

                    String messageToken = StringsKt.trim(json.optString("message_token", "")).toString();
                    // Without a token, the message id is used to recognize an already shown
                    // message.
                    if (StringsKt.isBlank(messageToken)) messageToken = messageId;

                    String lastShownToken = prefs.getString(KEY_LAST_MESSAGE_TOKEN, "");
                    // Only the most recently acknowledged token is kept. After A and then B are
                    // closed, a new delivery of A shows again.
                    if (Intrinsics.areEqual(lastShownToken, messageToken)) return;

                    String title = StringsKt.trim(json.optString("title", "Mensagem do servidor")).toString();
                    if (StringsKt.isBlank(title)) title = "Mensagem do servidor";
                    
                    // "message" wins over "mensagem", and below "auto_close_seconds" wins over
                    // "tempo", with 5 as the final default.
                    String msg = StringsKt.trim(json.optString("message", json.optString("mensagem", ""))).toString();
                    String imageUrl = StringsKt.trim(json.optString("image_url", "")).toString();
                    int autoCloseValue = json.optInt("auto_close_seconds", json.optInt("tempo", 5));
                    // Clamped to 0..3600: 7200 becomes 3600, and -3 becomes 0, which means no
                    // countdown.
                    int autoCloseSeconds = RangesKt.coerceIn(autoCloseValue, 0, 3600);

                    // A message needs text or an image; a title alone is never shown.
                    if (StringsKt.isBlank(msg) && StringsKt.isBlank(imageUrl)) return;

                    final String finalMessageToken = messageToken;
                    final String finalTitle = title;
                    final String finalMessage = msg;
                    final String finalImageUrl = imageUrl;
                    final String finalMessageId = messageId;
                    final int finalAutoClose = autoCloseSeconds;

                    mainHandler.post(() -> {
                        // The reply arrives later, so the dialog is only built while the activity
                        // is still alive.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        INSTANCE.showDialog(activity, mac, finalMessageId, finalMessageToken,
                            finalTitle, finalMessage, finalImageUrl, finalAutoClose);
                    });
                }
            } catch (Exception ignored) {
            } finally {
                checkInProgress = false;
            }
        });
    }

    private static int toPx(Context context, int dp) {
        // The cast truncates: 6 dp gives 9 px at density 1.5 and 7 px at density 1.33.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    private void showDialog(Activity activity, String mac, String messageId,
                           String messageToken, String title, String message,
                           String imageUrl, int autoCloseSeconds) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        int accent = AccentTheme.INSTANCE.accentColor(activity);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close it, so it ends only through the button or
        // the countdown, and both record the token.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(toPx(activity, 30), toPx(activity, 24), toPx(activity, 30), toPx(activity, 22));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setShape(GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(toPx(activity, 26));
        cardBg.setColor(Color.parseColor("#F0141820"));
        cardBg.setStroke(toPx(activity, 2), accent);
        layout.setBackground(cardBg);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(23);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

        ImageView imageView = new ImageView(activity);
        imageView.setVisibility(StringsKt.isBlank(imageUrl) ? View.GONE : View.VISIBLE);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setMinimumHeight(toPx(activity, 130));
        
        if (!StringsKt.isBlank(imageUrl)) {
            // Glide loads the image asynchronously and ties the request to the image view.
            com.bumptech.glide.Glide.with(imageView).load(imageUrl).into(imageView);
        }

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setVisibility(StringsKt.isBlank(message) ? View.GONE : View.VISIBLE);
        messageView.setTextColor(Color.parseColor("#F2FFFFFF"));
        messageView.setTextSize(18);
        messageView.setLineSpacing(0, 1.16f);

        TextView statusView = new TextView(activity);
        statusView.setTextColor(Color.parseColor("#B8FFFFFF"));
        statusView.setTextSize(14);

        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The max is at least 1000 so the bar has a range even for zero seconds, when it is hidden
        // anyway; 5 seconds gives 5000, matching the milliseconds the ticker writes.
        int duration = RangesKt.coerceAtLeast(autoCloseSeconds * 1000, 1000);
        progressBar.setMax(duration);
        progressBar.setProgress(duration);
        progressBar.setVisibility(autoCloseSeconds > 0 ? View.VISIBLE : View.GONE);
        // Each tint is guarded on its own, so a failure keeps that part at its default color
        // without stopping the dialog.
        try {
            progressBar.setProgressTintList(ColorStateList.valueOf(accent));
        } catch (Throwable ignored) {}
        try {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#33FFFFFF")));
        } catch (Throwable ignored) {}
        progressBar.setMinimumHeight(toPx(activity, 6));

        TextView secondsView = new TextView(activity);
        secondsView.setTextColor(accent);
        secondsView.setTextSize(16);
        secondsView.setGravity(Gravity.END);
        secondsView.setTypeface(secondsView.getTypeface(), Typeface.BOLD);
        secondsView.setVisibility(autoCloseSeconds > 0 ? View.VISIBLE : View.GONE);

        Button closeButton = new Button(activity);
        closeButton.setText(autoCloseSeconds > 0 ? "Fechar agora" : "Fechar mensagem");
        closeButton.setAllCaps(false);
        closeButton.setTextColor(Color.WHITE);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setCornerRadius(toPx(activity, 18));
        buttonBg.setColor(accent);
        closeButton.setBackground(buttonBg);

        layout.addView(titleView);
        // The image view is added only when there is a URL; the message view is always added but
        // takes no space when GONE.
        if (!StringsKt.isBlank(imageUrl)) {
            LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(-1, toPx(activity, 190));
            lpImage.topMargin = toPx(activity, 14);
            layout.addView(imageView, lpImage);
        }
        LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(-1, -2);
        lpMessage.topMargin = toPx(activity, 14);
        layout.addView(messageView, lpMessage);

        LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(-1, toPx(activity, 6));
        lpProgress.topMargin = toPx(activity, 18);
        layout.addView(progressBar, lpProgress);
        
        LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(-1, -2);
        lpStatus.topMargin = toPx(activity, 12);
        layout.addView(statusView, lpStatus);
        
        LinearLayout.LayoutParams lpSeconds = new LinearLayout.LayoutParams(-1, -2);
        lpSeconds.topMargin = toPx(activity, 6);
        layout.addView(secondsView, lpSeconds);
        
        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(-1, toPx(activity, 48));
        lpButton.topMargin = toPx(activity, 14);
        layout.addView(closeButton, lpButton);

        dialog.setContentView(layout);

        try {
            // If showing fails, the method returns before the button or countdown is wired. The
            // token is then never stored, so the same message can appear on a later check.
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } catch (Throwable ignored) {
            return;
        }

        // Each dialog gets its own handler, so removeCallbacksAndMessages(null) on dismiss clears
        // only this countdown and not other posts on mainHandler.
        Handler countdownHandler = new Handler(Looper.getMainLooper());

        closeButton.setOnClickListener(v -> acknowledgeAndDismiss(prefs, messageToken, activity, mac, messageId, dialog));

        if (autoCloseSeconds > 0) {
            long startAt = System.currentTimeMillis();
            // Long arithmetic; the 3600 s cap gives 3,600,000 ms, which still fits the int
            // progress values.
            long totalMs = autoCloseSeconds * 1000L;
            Runnable tick = new CountdownTicker(
                startAt, totalMs, statusView, secondsView, progressBar,
                countdownHandler, prefs, messageToken, activity, mac, messageId, dialog
            );
            // Ticks stop on dismissal whether the button or the countdown closed the dialog.
            dialog.setOnDismissListener(__ -> countdownHandler.removeCallbacksAndMessages(null));
            countdownHandler.post(tick);
        } else {
            // Without auto-close the dialog stays open until the button is pressed.
            statusView.setText("Mensagem enviada pelo painel");
            secondsView.setVisibility(View.GONE);
        }
    }

    /**
     * Public entry point so CountdownTicker can reach the private acknowledgement path.
     */
    public static final void dismissMessage(SharedPreferences prefs, String messageToken,
                                            Activity activity, String mac, String messageId, Dialog dialog) {
        acknowledgeAndDismiss(prefs, messageToken, activity, mac, messageId, dialog);
    }

    private static void acknowledgeAndDismiss(SharedPreferences prefs, String messageToken,
                                        Activity activity, String mac, String messageId, Dialog dialog) {
        // The token is stored first; apply() updates the in-memory preferences at once and writes
        // to disk in the background, so the next check skips this message even if the
        // acknowledgement fails.
        prefs.edit().putString(KEY_LAST_MESSAGE_TOKEN, messageToken).apply();
        INSTANCE.reportAcknowledgementAsync(activity, mac, messageId, messageToken);
        try {
            // A failing dismiss is ignored; the token is already stored and the acknowledgement
            // already queued.
            dialog.dismiss();
        } catch (Throwable ignored) {}
    }

    private void reportAcknowledgementAsync(Activity activity, String mac, String messageId, String messageToken) {
        executor.execute(() -> {
            try {
                FormBody ackBody = new FormBody.Builder()
                    .add("mac", mac)
                    .add("message_id", messageId)
                    .add("message_token", messageToken)
                    .add("device_type", TvDeviceDetector.getDeviceTypeName(activity))
                    .build();

                Request ackRequest = new Request.Builder()
                    .url(PanelApi.PanelRoutes.ackMacMessage())
                    .post(ackBody)
                    .build();

                // The response is closed without reading its status, and failures are dropped with
                // no retry, so the panel may never receive this acknowledgement.
                client.newCall(ackRequest).execute().close();
            } catch (Exception ignored) {}
        });
    }
}

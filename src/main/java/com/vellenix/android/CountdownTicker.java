/*
 * Runs the auto-close countdown of a remote message dialog on the main thread. Each run recomputes
 * the time left from the wall clock and updates the status text, seconds label and bar. It then
 * reposts itself 100 ms later, or once time is up passes every captured value to
 * RemoteMessageManager.dismissMessage.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class CountdownTicker implements Runnable {
    final long startAt;
    final long totalMs;
    final TextView statusView;
    final TextView secondsView;
    final ProgressBar progressBar;
    final Handler handler;
    final SharedPreferences prefs;
    final String messageToken;
    final Activity activity;
    final String mac;
    final String messageId;
    final Dialog dialog;

    CountdownTicker(long startAt, long totalMs, TextView statusView, TextView secondsView,
                         ProgressBar progressBar, Handler handler, SharedPreferences prefs,
                         String messageToken, Activity activity, String mac, String messageId, Dialog dialog) {
        this.startAt = startAt;
        this.totalMs = totalMs;
        this.statusView = statusView;
        this.secondsView = secondsView;
        this.progressBar = progressBar;
        this.handler = handler;
        this.prefs = prefs;
        this.messageToken = messageToken;
        this.activity = activity;
        this.mac = mac;
        this.messageId = messageId;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Elapsed and remaining are both clamped at zero, so a start time ahead of the clock shows
        // the full duration rather than more.
        long elapsed = RangesKt.coerceAtLeast(now - startAt, 0L);
        long remaining = RangesKt.coerceAtLeast(totalMs - elapsed, 0L);
        // Rounded up: with 5000 ms total and 1200 ms elapsed, 3800 ms remain and the label reads
        // 4s, so 0s appears only when nothing is left.
        int remainingSeconds = RangesKt.coerceAtLeast((int)Math.ceil((double)remaining / 1000.0), 0);
        
        statusView.setText("Esta mensagem fecha sozinha em " + remainingSeconds + "s");
        secondsView.setText(remainingSeconds + "s");
        // Progress is in milliseconds to match the bar's max of seconds times 1000, so the bar
        // drains from full to empty.
        progressBar.setProgress(RangesKt.coerceAtLeast((int)remaining, 0));
        
        if (remaining <= 0L) {
            RemoteMessageManager.dismissMessage(prefs, messageToken, activity, mac, messageId, dialog);
        } else {
            // Not reposting after dismissal ends the loop, and the dialog's dismiss listener also
            // clears posts still pending on this handler.
            handler.postDelayed(this, 100L);
        }
    }
}

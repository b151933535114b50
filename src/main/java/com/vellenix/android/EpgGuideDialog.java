/*
 * Opens the EPG guide dialog for one stream and keeps at most one tracked dialog in the static
 * currentDialog. show checks its inputs, dismisses any dialog already showing, inflates the layout
 * and finds its views. It then sets up the list and adapter, shows a loading state, and starts
 * EpgManager's async fetch with a GuideLoadCallback. That callback reads currentDialog and drops
 * results for any dialog that is no longer current. A missing view or an exception ends show
 * silently, without an error message.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.text.StringsKt;

public final class EpgGuideDialog {
    public static final EpgGuideDialog INSTANCE = new EpgGuideDialog();
    /**
     * Package-visible so GuideLoadCallback can compare it with its own dialog. It is cleared on
     * dismiss only when it still points at the dialog being dismissed.
     */
    static Dialog currentDialog;

    private EpgGuideDialog() {
    }

    public final void show(Activity activity, String channelName, int streamId, String host, String username, String password) {
        // A finished or destroyed activity, a stream id of zero or less, or a blank host, username
        // or password ends the call before any dialog is made.
        if (activity.isFinishing() || activity.isDestroyed() || streamId <= 0 || StringsKt.isBlank(host) || StringsKt.isBlank(username) || StringsKt.isBlank(password)) {
            return;
        }

        try {
            // Errors while dismissing the previous dialog are swallowed so they cannot stop the
            // new dialog from opening.
            Dialog current = currentDialog;
            if (current != null) {
                Dialog showing = current.isShowing() ? current : null;
                if (showing != null) {
                    showing.dismiss();
                }
            }
        } catch (Exception ignored) {
        }

        Dialog dialog;
        try {
            dialog = new Dialog(activity);
        } catch (Exception e) {
            return;
        }

        // The new dialog is stored before its dismiss listener is set, so the identity check in
        // that listener compares against this dialog.
        currentDialog = dialog;
        try {
            dialog.setContentView(StringResIds.epgGuideDialog);
            dialog.setOnDismissListener(d -> {
                // The check stops a late dismiss of an older dialog from clearing the reference to
                // a newer dialog that replaced it.
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
            });
        } catch (Exception e) {
            currentDialog = null;
            return;
        }

        TextView title = dialog.findViewById(ViewIds.epgGuideTitle);
        // This and each lookup below return early, leaving the dialog unshown, when the layout
        // lacks that view.
        if (title == null) {
            return;
        }

        TextView subtitle = dialog.findViewById(ViewIds.epgGuideSubtitle);
        if (subtitle == null) {
            return;
        }

        TextView status = dialog.findViewById(ViewIds.epgGuideMessage);
        if (status == null) {
            return;
        }

        ProgressBar progress = dialog.findViewById(ViewIds.epgGuideProgress);
        if (progress == null) {
            return;
        }

        RecyclerView list = dialog.findViewById(ViewIds.epgGuideList);
        if (list == null) {
            return;
        }

        ImageView close = dialog.findViewById(ViewIds.epgGuideClose);
        if (close == null) {
            return;
        }

        EpgGuideAdapter adapter = new EpgGuideAdapter();
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.setHasFixedSize(false);
        list.setFocusable(false);
        list.setFocusableInTouchMode(false);
        // 2 is OVER_SCROLL_NEVER, which removes the overscroll glow.
        list.setOverScrollMode(2);
        // The list takes 54% of the screen height, with a floor of 220 pixels. For example, 1920
        // px gives 1036, while 300 px gives 162, which is raised to 220.
        int listHeight = (int)((float) activity.getResources().getDisplayMetrics().heightPixels * 0.54F);
        ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
        layoutParams.height = RangesKt.coerceAtLeast(listHeight, 220);
        list.setLayoutParams(layoutParams);
        title.setText(StringsKt.isBlank(channelName) ? "Guia EPG" : channelName);
        subtitle.setText("Programacao via Xtream");
        status.setText("Carregando programacao...");
        status.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's space in the layout while the progress bar and message show.
        list.setVisibility(View.INVISIBLE);
        close.setOnClickListener(v -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }

        });

        try {
            // The window changes come after show. The background becomes transparent (0). The
            // width becomes 92% of the screen, for example 1080 px becomes 993, and the height
            // wraps its content (-2). 48 is SOFT_INPUT_ADJUST_NOTHING.
            dialog.show();
            Window backgroundWindow = dialog.getWindow();
            if (backgroundWindow != null) {
                backgroundWindow.setBackgroundDrawable(new ColorDrawable(0));
            }

            Window layoutWindow = dialog.getWindow();
            if (layoutWindow != null) {
                layoutWindow.setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.92F), -2);
            }

            Window inputWindow = dialog.getWindow();
            if (inputWindow != null) {
                inputWindow.setSoftInputMode(48);
            }
        } catch (Exception e) {
            currentDialog = null;
            return;
        }

        // The callback receives the views and adapter set up above, and it fills or empties them
        // once the fetch reports back.
        EpgManager.INSTANCE.fetchGuideAsync(streamId, host, username, password, new GuideLoadCallback(activity, dialog, progress, status, list, adapter));
    }

}

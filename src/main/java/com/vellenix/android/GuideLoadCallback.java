/*
 * Receives the programme list that EpgGuideDialog asked for and updates the views captured when
 * that dialog opened. It drops the result if the activity is finishing or destroyed, or if the
 * dialog is no longer current or showing. Otherwise it hides the progress bar. It then shows
 * either an empty-guide message or up to 80 entries in the adapter, and moves focus to the list.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class GuideLoadCallback extends Lambda implements Function1 {
    final Activity activity;
    final Dialog dialog;
    final ProgressBar progressBar;
    final TextView statusView;
    final RecyclerView guideList;
    final EpgGuideAdapter adapter;

    GuideLoadCallback(Activity activity, Dialog dialog, ProgressBar progressBar, TextView statusView, RecyclerView guideList, EpgGuideAdapter adapter) {
        super(1);
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.guideList = guideList;
        this.adapter = adapter;
    }

    public final void onGuideLoaded(List items) {
        // A newer show call replaces currentDialog, so results from an earlier fetch fail this
        // check and cannot overwrite the newer dialog's views.
        if (activity.isFinishing() || this.activity.isDestroyed() || EpgGuideDialog.currentDialog != this.dialog || !this.dialog.isShowing()) {
            return;
        }

        try {
            this.progressBar.setVisibility(View.GONE);
            if (items.isEmpty()) {
                this.statusView.setText("Sem programacao disponivel para este canal.");
                this.statusView.setVisibility(View.VISIBLE);
                this.guideList.setVisibility(View.GONE);
            } else {
                this.statusView.setVisibility(View.GONE);
                this.guideList.setVisibility(View.VISIBLE);
                EpgGuideAdapter guideAdapter = this.adapter;
                // At most the first 80 entries are shown. For example, 200 loaded entries give 80
                // rows, and 30 entries pass through unchanged.
                List shownItems = CollectionsKt.take(items, 80);
                guideAdapter.submit(shownItems);
                RecyclerView target = this.guideList;
                // The focus request is posted, so it runs after this call returns and after the
                // rebind started by submit has been queued.
                target.post(() -> {
                    try {
                        target.requestFocus();
                    } catch (Exception ignored) {
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while updating views, including a null list hitting isEmpty, closes the
            // dialog instead of leaving it stuck in the loading state.
            try {
                this.dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Object invoke(Object o) {
        onGuideLoaded((List) o);
        return Unit.INSTANCE;
    }
}

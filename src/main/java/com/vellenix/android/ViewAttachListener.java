package com.vellenix.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewAttachListener implements RecyclerView.r_2 {
    ViewAttachListener() {
    }

    @Override
    public void a(View view) {
        FocusDisabler.INSTANCE.disableViewFocus(view);
    }

    @Override
    public void b(View view) {
    }
}

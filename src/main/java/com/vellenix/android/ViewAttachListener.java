/*
 * Listens for rows attaching to a RecyclerView and runs each one through
 * FocusDisabler.disableViewFocus; detaching does nothing.
 */
package com.vellenix.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewAttachListener implements RecyclerView.OnChildAttachStateChangeListener {
    ViewAttachListener() {
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        FocusDisabler.INSTANCE.disableViewFocus(view);
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}

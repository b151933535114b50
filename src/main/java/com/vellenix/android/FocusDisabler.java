/*
 * Strips keyboard and D-pad focus from whole view trees but leaves every EditText it reaches
 * focusable. disableActivityFocus posts a walk of the window's decor view and walks at once if
 * posting throws. disableFocusTree then recurses through each child. Lists and grids also block
 * focus for their descendants. Each RecyclerView gets one child attach listener, so rows attached
 * later pass through disableViewFocus. The view-handling methods catch Throwable, so a failure
 * part-way leaves the tree partly changed without any report.
 */
package com.vellenix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class FocusDisabler {
    /**
     * Single shared instance; the class holds no state of its own, so all callers share it freely.
     */
    public static final FocusDisabler INSTANCE = new FocusDisabler();

    private FocusDisabler() {
    }

    public final void disableActivityFocus(Activity activity) {
        Window window;
        View decor;
        // A missing activity, window or decor view ends the call quietly with nothing changed.
        if (activity == null || (window = activity.getWindow()) == null || (decor = window.getDecorView()) == null) {
            return;
        }
        try {
            // Posting waits until the decor view's message queue runs the lambda, so the walk
            // covers views added during the current pass.
            decor.post(() -> disableFocusDeferred(decor));
        } catch (Throwable ignored) {
            // If posting throws, the same walk runs at once on the calling thread.
            disableFocusTree(decor);
        }
    }

    public final void disableViewFocus(View view) {
        if (view == null) {
            return;
        }
        try {
            // Text fields keep their focus so they can still take typing; every other view loses
            // both focus flags.
            if (!isEditText(view)) {
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
            }
            if (view instanceof ViewGroup) {
                // 393216 blocks focus for all descendants
                ((ViewGroup) view).setDescendantFocusability(393216);
            }
            // The walk visits this view again, then all of its children, so rows built with nested
            // groups are covered too.
            disableFocusTree(view);
        } catch (Throwable ignored) {
        }
    }

    private final boolean isEditText(View view) {
        return view instanceof EditText;
    }

    /**
     * The tag keeps repeat walks over the same list from stacking a second listener; each attach
     * then costs one tag lookup.
     */
    private final void installAttachListener(RecyclerView recyclerView) {
        try {
            // The tag marks lists that already carry the listener
            if (Intrinsics.areEqual(recyclerView.getTag(ViewIds.recyclerFocusTag), Boolean.TRUE)) {
                return;
            }
            recyclerView.setTag(ViewIds.recyclerFocusTag, Boolean.TRUE);
            recyclerView.addOnChildAttachStateChangeListener(new ViewAttachListener());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Depth-first recursive walk; recursion depth equals the depth of the view hierarchy.
     */
    private final void disableFocusTree(View view) {
        if (view == null) {
            return;
        }
        try {
            // An EditText is returned before any flag changes, which keeps it usable for input.
            if (view instanceof EditText) {
                return;
            }
            // A Spinner only loses its own focus flags; its children are still visited below.
            if (view instanceof Spinner) {
                ((Spinner) view).setFocusable(false);
                ((Spinner) view).setFocusableInTouchMode(false);
            } else {
                if (view instanceof AbsListView) {
                    ((AbsListView) view).setFocusable(false);
                    ((AbsListView) view).setFocusableInTouchMode(false);
                    ((AbsListView) view).setDescendantFocusability(393216);
                } else if (view instanceof AdapterView) {
                    ((AdapterView) view).setFocusable(false);
                    ((AdapterView) view).setFocusableInTouchMode(false);
                    ((AdapterView) view).setDescendantFocusability(393216);
                } else if (view instanceof RecyclerView) {
                    ((RecyclerView) view).setFocusable(false);
                    ((RecyclerView) view).setFocusableInTouchMode(false);
                    ((RecyclerView) view).setDescendantFocusability(393216);
                    // Rows of a RecyclerView come and go as it scrolls, so the listener catches
                    // rows the current walk never sees.
                    installAttachListener((RecyclerView) view);
                } else if (!isEditText(view)) {
                    view.setFocusableInTouchMode(false);
                    // A plain view that is neither clickable nor a group keeps its focusable flag;
                    // only its touch-mode focus is cleared.
                    if (view.isClickable() || (view instanceof ViewGroup)) {
                        view.setFocusable(false);
                    }
                }
            }
            // Children are visited for list types too, so rows already present are handled now and
            // not only on their next attach.
            if (view instanceof ViewGroup) {
                int childCount = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childCount; i++) {
                    disableFocusTree(((ViewGroup) view).getChildAt(i));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Static target of the posted lambda; it forwards to the shared instance.
     */
    private static final void disableFocusDeferred(View view) {
        INSTANCE.disableFocusTree(view);
    }
}

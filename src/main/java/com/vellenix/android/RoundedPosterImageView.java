/*
 * ImageView that shows its image center-cropped inside a rounded rectangle. The rounding is
 * applied twice. An outline provider together with clipToOutline shapes the view. A Path rebuilt
 * in onSizeChanged clips the canvas in onDraw. Both cap the radius at half the shorter side, and
 * both take the base radius from ResourceIds.cornerRadiusDimen.
 */
package com.vellenix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RoundedPosterImageView extends AppCompatImageView {
    /**
     * clipPath and bounds are reused. Only updateClipPath rewrites them, and it is called from
     * onSizeChanged, so clipPath stays empty until the first size change.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float cornerRadius;

    public RoundedPosterImageView(Context context, AttributeSet attributeSet) {
        // Mask 4 makes defStyleAttr default to 0 while keeping the attribute set.
        this(context, attributeSet, 0, 4, null);
    }

    public RoundedPosterImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.cornerRadius = getResources().getDimension(ResourceIds.cornerRadiusDimen);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override // android.view.ViewOutlineProvider
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                // Example: a radius of 24 px on a 40x100 view gives min(24, 40/2) = 20, so the
                // short ends become full semicircles.
                float cornerRadius = Math.min(RoundedPosterImageView.this.cornerRadius, Math.min(width, height) / 2.0f);
                outline.setRoundRect(0, 0, width, height, cornerRadius);
            }
        });
    }

    public RoundedPosterImageView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 replaces attributeSet with null, and bit 4 replaces defStyleAttr with 0.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    private final void updateClipPath(int width, int height) {
        this.bounds.set(0.0f, 0.0f, width, height);
        this.clipPath.reset();
        float min = Math.min(this.cornerRadius, Math.min(width, height) / 2.0f);
        this.clipPath.addRoundRect(this.bounds, min, min, Path.Direction.CW);
        this.clipPath.close();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        // Saving and then restoring to the same count limits the clip to this view's own drawing.
        int save = canvas.save();
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override // android.view.View
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateClipPath(width, height);
        // The outline provider is only asked again after invalidateOutline. Without this call the
        // outline keeps the previous size.
        invalidateOutline();
    }
}

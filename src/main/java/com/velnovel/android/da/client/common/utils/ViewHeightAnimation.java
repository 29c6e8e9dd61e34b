package com.velnovel.android.da.client.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An Animation which can be applied to a view to make it expand or collapse
 *
 */
public final class ViewHeightAnimation extends Animation {

    /** The view being animated */
    private View view;

    /** The view's layout params */
    private ViewGroup.LayoutParams layoutParams;

    /** The height to use as the upper bound for animation */
    public int startHeight;

    /** 0 if expanding, otherwise collapsing */
    private int mode;

    public ViewHeightAnimation(View view, int m) {
        this.view = view;
        // The height is read before the layout params change. An unmeasured view reads 0 and
        // animates nothing.
        startHeight = this.view.getHeight();
        this.layoutParams = view.getLayoutParams();
        mode = m;

        setDuration(200L);
        if (mode == 0) {
            // An expanding view starts at height 0 and is made visible below, so it grows from
            // nothing.
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setVisibility(View.VISIBLE);
    }
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (mode == 0) {
                // The height scales linearly, e.g. startHeight 300 at time 0.5 gives 150.
                layoutParams.height = (int) (startHeight * interpolatedTime);
            } else {
                layoutParams.height = (int) (startHeight * (1.0f - interpolatedTime));
            }
            view.requestLayout();
        } else {
            if (mode == 0) {
                // Restoring WRAP_CONTENT at the end lets the expanded view resize with later
                // content changes.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            } else {
                // A collapsed view is hidden rather than left at its last height.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setVisibility(View.GONE);
            }
        }
    }
}

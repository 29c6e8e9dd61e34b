package com.velnovel.android.da.client.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * A ProgressBar that animates from its current progress to each new progress it is given.
 */
public class AnimatingProgressBar extends ProgressBar {

    private static final long ANIMATION_DURATION = 300L;

    private ValueAnimator animator;

    /** False while the ProgressBar constructor sets the first progress. */
    private boolean animationEnabled;

    public AnimatingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        animationEnabled = true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (!animationEnabled) {
            super.setProgress(progress);
            return;
        }
        if (animator == null) {
            animator = new ValueAnimator();
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    AnimatingProgressBar.super.setProgress((Integer) animation.getAnimatedValue());
                }
            });
        } else {
            animator.cancel();
        }
        animator.setIntValues(getProgress(), progress);
        animator.start();
    }
}

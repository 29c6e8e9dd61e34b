package com.velnovel.android.da.client.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

/**
 * The data buffer balance. Its owner counts it up with animator: the update listener shows each
 * value, and the end listener shows targetValue and clears isCounting.
 */
public class DataBufferCountingTextView extends CustomTextView {

    /** The running count, set by the owner. */
    public ValueAnimator animator;

    /** The interpolator for the count. */
    public final TimeInterpolator interpolator = new DecelerateInterpolator();

    /** Set while a count runs. */
    public boolean isCounting;

    /** The value the count ends on. */
    public int targetValue;

    public DataBufferCountingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValueAnimator.AnimatorUpdateListener getAnimatorUpdateListener() {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        };
    }

    public Animator.AnimatorListener getAnimatorListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setText(String.valueOf(targetValue));
                isCounting = false;
            }
        };
    }
}

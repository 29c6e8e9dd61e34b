package com.velnovel.android.da.client.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Handles animation changes on the right item container
 */
final class RightItemAnimatorListener extends AnimatorListenerAdapter {
	final DataBufferProgressBarViewGroup group;
	
	RightItemAnimatorListener(DataBufferProgressBarViewGroup group) {
		this.group = group;
	}
	
	@Override
	public final void onAnimationEnd(Animator animation) {
		super.onAnimationStart(animation);
		// Swaps in the previous right item only once its slide-in has ended.
		group.setRightStoreItem(group.previousRightItem);
	}
}

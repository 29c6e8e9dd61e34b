package com.velnovel.android.da.client.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Handles animation changes on the left item container
 */
final class LeftItemAnimatorListener extends AnimatorListenerAdapter {
	final DataBufferProgressBarViewGroup group;
	
	LeftItemAnimatorListener(DataBufferProgressBarViewGroup group) {
		this.group = group;
	}
	
	@Override
	public final void onAnimationStart(Animator animation) {
		super.onAnimationStart(animation);
		// Swaps in the previous left item as the container starts sliding back, so it returns
		// showing the new data.
		group.setLeftStoreItem(group.previousLeftItem);
	}
}

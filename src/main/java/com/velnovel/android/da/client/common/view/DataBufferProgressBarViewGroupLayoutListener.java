package com.velnovel.android.da.client.common.view;

import android.os.Build;
import android.view.ViewTreeObserver;

import com.velnovel.android.da.R;

/**
 * Listener to handle a layout pass on the given DataBufferProgressBarViewGroup.
 */
public final class DataBufferProgressBarViewGroupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final DataBufferProgressBarViewGroup		group;

	public DataBufferProgressBarViewGroupLayoutListener(DataBufferProgressBarViewGroup group) {
		this.group = group;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onGlobalLayout() {
		ViewTreeObserver observer = group.getViewTreeObserver();
		final int padding = group.getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding);
		// Padding on the left and top is taken to equal the padding on the opposite side.
		group.fullWidth = group.barBackground.getWidth() - group.barBackground.getPaddingLeft() * 2;
		group.height = group.barBackground.getHeight() - group.barBackground.getPaddingTop() * 2;
		
		group.slideDistance = padding * 2 + group.leftItemContainer.getWidth();
		
		// if we have data to update, update once we now know our dimensions
		if (group.previousLeftItem != null || group.previousRightItem != null) {
			// Widths computed before this pass were 0, so the stored state is replayed now.
			group.setState(group.rightSelected);
		}

		// Removing the listener makes this run only once; the method was renamed at API 16.
		if (Build.VERSION.SDK_INT >= 16) 
	        observer.removeOnGlobalLayoutListener(this);
	    else 
	        observer.removeGlobalOnLayoutListener(this);
	 }
}

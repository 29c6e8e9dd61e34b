package com.velnovel.android.da.client.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

/**
 * View group that animates a progress bar and the store items it runs between
 */
public class DataBufferProgressBarViewGroup extends FrameLayout {

	// Fields
	// =========================================================================
	private AnimatorSet						animatorSet;

	// Data
	public ViewGroup leftItemContainer, rightItemContainer;
	/**
	 * These views are assigned from outside and must be set before setState or startTransition,
	 * which dereference them without checks.
	 */
	public TextView leftItemLabel, rightItemLabel, leftItemPrice, rightItemPrice, centerLabel, centerPriceLabel;
	public View progressBar, progressBarContainer, barBackground, itemDimOverlay;
	
	/**
	 * While false, setState and startTransition do nothing, and startTransition returns 0.
	 */
	public boolean enabled = false;

	private Animator								animator;
	private boolean									animating = false;
	
	private AccelerateInterpolator					accelerateInterpolator;
	private DecelerateInterpolator					decelerateInterpolator;
	
	/**
	 * fullWidth and height stay 0 until the layout listener measures the bar background, so every
	 * width computed before the first layout pass is 0.
	 */
	int fullWidth = 0;
	public int height = 0;

	public StoreItem leftItem = null;
	public StoreItem rightItem = null;
	
	public StoreItem previousLeftItem = null;
	public StoreItem previousRightItem = null;
	
	public int leftTarget = -1;
	public int rightTarget = -1;
	
	/**
	 * Holds the argument of the last setState call and is reset to false by startTransition; the
	 * layout listener replays setState with it.
	 */
	boolean rightSelected = false;
	

	/**
	 * Set by the layout listener to the item container width plus twice the root padding.
	 */
	int slideDistance = 0;
	
	// Constant
	// =========================================================================
	private static final int				BUFFER_PROGRESS_ANIMATION_DURATION = 250;
	private static final int				BUFFER_DATA_ANIMATION_DURATION = 600;
	private static final int				BUFFER_DATA_ANIMATION_PAUSE = 100;
	private static final int				BUFFER_DATA_OUT_DURATION = 250;
	private static final int				BUFFER_DATA_IN_DURATION = 350;
	
	private boolean layoutPending = true;

	// Constructor & Methods
	// =========================================================================
	public DataBufferProgressBarViewGroup(Context context) {
		super(context);
		init();
	}

	public DataBufferProgressBarViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DataBufferProgressBarViewGroup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		accelerateInterpolator = new AccelerateInterpolator();
		decelerateInterpolator = new DecelerateInterpolator();
	}

	/**
	 * Covers the case when we need to directly change the state of the view from the client
	 */
	public void setState(boolean left) {
		if (!enabled) return;
		
		rightSelected = left;
		// True shows the current items measured against leftTarget; false shows the previous items
		// measured against rightTarget.
		if (left) {
			updateProgressBar(leftTarget, leftItem, rightItem);
			
			setLeftStoreItem(leftItem);
			setRightStoreItem(rightItem);
			
			updateItemDim(leftTarget, rightItem);
		} else {
			updateProgressBar(rightTarget, previousLeftItem, previousRightItem);
			
			setLeftStoreItem(previousLeftItem);
			setRightStoreItem(previousRightItem);
			
			updateItemDim(rightTarget, previousRightItem);
		}
	}
	
	/**
	 * Starts animating the progress bar and the items from the current to the previous state.
	 * 
	 * @return the duration of the started animation in milliseconds, or 0 if none was started
	 */
	public final int startTransition() {
		// A call while an animation runs is ignored, so the running animator is never replaced.
		if (!enabled || animating) return 0;
		
		rightSelected = false;
		
		animating = true;
		// put the new data in place
		setLeftStoreItem(leftItem);
		setRightStoreItem(rightItem);
		
		// Dims the right item by the starting amount before the bar moves.
		updateItemDim(leftTarget, rightItem);
		
		// calculate our bar targets
		int currentWidth = computeWidth(leftTarget, leftItem == null ? 0 : leftItem.getPrice(),
				rightItem == null ? 0 : rightItem.getPrice());
		int currentRightWidth = computeWidth(rightTarget, previousLeftItem == null ? 0 : previousLeftItem.getPrice(),
				previousRightItem == null ? 0 : previousRightItem.getPrice());

		// handle just resize animation
		if (leftItem == previousLeftItem && rightItem == previousRightItem) {
			// Items are compared by reference, so equal but distinct StoreItem objects take the
			// longer path below.
			animator = createWidthAnimator(currentWidth, currentRightWidth);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					
					animating = false;
					
					// Once the bar settles, the dim reflects the final amount against the previous
					// right item.
					updateItemDim(rightTarget, previousRightItem);
				}
			
			});
			
			animator.start();
			return BUFFER_DATA_ANIMATION_DURATION;
		}
		
		// handle the sophisticated animation
		if (rightTarget > leftTarget) {
			// A rising amount fills the bar to full width and restarts it from its minimum after
			// the items swap; a falling or equal one drains to the minimum and restarts from full
			// width.
			animateTransition(currentWidth, fullWidth, height, currentRightWidth);
		} else {
			animateTransition(currentWidth, height, fullWidth, currentRightWidth);
		}
		
		// With the current constants this is 600 + 250 + 100 + 350 + 600 = 1900 ms, matching the
		// set built in animateTransition, whose out phase uses BUFFER_PROGRESS_ANIMATION_DURATION
		// of the same value.
		return BUFFER_DATA_ANIMATION_DURATION + BUFFER_DATA_OUT_DURATION + BUFFER_DATA_ANIMATION_PAUSE
				+ BUFFER_DATA_IN_DURATION + BUFFER_DATA_ANIMATION_DURATION;
	}
	
	/**
	 * Sets all of the data for a given StoreItem
	 * 
	 * @param item the item to set
	 */
	final void setLeftStoreItem(StoreItem item) {
		if (item == null) {
			leftItemContainer.setVisibility(INVISIBLE);
		} else {
			leftItemContainer.setVisibility(VISIBLE);
			leftItemLabel.setText(item.getIconLabel());
			leftItemPrice.setText(Integer.toString(item.getPrice()));
		}
	}
	
	/**
	 * Sets all of the data for a given StoreItem
	 * 
	 * @param item the item to set
	 */
	final void setRightStoreItem(StoreItem item) {
		if (item == null) {
			rightItemContainer.setVisibility(INVISIBLE);
		} else {
			rightItemContainer.setVisibility(VISIBLE);
			rightItemLabel.setText(item.getIconLabel());
			rightItemPrice.setText(Integer.toString(item.getPrice()));
		}
	}

	/**
	 * Update the dimmed state of the item view based on the item buffer level
	 * 
	 * @param currentAmount the currently available amount in the buffer
	 * @param rightItem the item to update
	 */
	private void updateItemDim(int currentAmount, StoreItem rightItem) {
		if (rightItem != null) {
			// An amount below the item's price dims it to 60% alpha; a null item leaves the
			// current alpha unchanged.
			itemDimOverlay.setAlpha(currentAmount < rightItem.getPrice() ? 0.6f : 1.0f);
		}
	}

	/**
	 * Animate the movement from one set of values to another
	 * 
	 * @param bar1From
	 * @param bar1To
	 * @param bar2From
	 * @param bar2To
	 */
	private void animateTransition(int bar1From, int bar1To, int bar2From, int bar2To) {
		final ValueAnimator progressBarAnimator1 = createWidthAnimator(bar1From, bar1To);
		final ValueAnimator progressBarAnimator2 = createWidthAnimator(bar2From, bar2To);
		
		AnimatorSet animationOut = new AnimatorSet();
		animationOut.setDuration(BUFFER_PROGRESS_ANIMATION_DURATION);
		animationOut.setInterpolator(accelerateInterpolator);
		animationOut.playTogether(
			ObjectAnimator.ofFloat(rightItemContainer, "translationX", 0, slideDistance),
			ObjectAnimator.ofFloat(leftItemContainer, "translationX", 0, slideDistance * -1)
		);
		
		AnimatorSet animationIn = new AnimatorSet();
		// This delay is the pause between sliding out and sliding back in.
		animationIn.setStartDelay(BUFFER_DATA_ANIMATION_PAUSE);
		animationIn.setDuration(BUFFER_DATA_IN_DURATION);
		animationIn.setInterpolator(accelerateInterpolator);
		ObjectAnimator rightInAnimator = ObjectAnimator.ofFloat(rightItemContainer, "translationX", slideDistance, 0);
		// The right item's data is replaced when its slide-in ends, the left item's when its
		// slide-in starts.
		rightInAnimator.addListener(new RightItemAnimatorListener(this));
		ObjectAnimator leftInAnimator = ObjectAnimator.ofFloat(leftItemContainer, "translationX", slideDistance * -1, 0);
		leftInAnimator.addListener(new LeftItemAnimatorListener(this));
		animationIn.playTogether(
			rightInAnimator,
			leftInAnimator
		);
		
		animatorSet = new AnimatorSet();
		// Order: bar to its extreme, items out, pause, items in with the previous data, bar to its
		// target.
		animatorSet.playSequentially(progressBarAnimator1, animationOut, animationIn, progressBarAnimator2);
		animatorSet.start();
		
		animatorSet.addListener(new AnimatorListenerAdapter() {
		    @Override
		    public void onAnimationEnd(Animator animation) {
		        super.onAnimationEnd(animation);
		        animating = false;
		        updateItemDim(rightTarget, previousRightItem);
		    }
		});
	}

	/**
	 * Build an animator to handle the given start and end values
	 * 
	 * @param start
	 * @param end
	 */
	private ValueAnimator createWidthAnimator(int start, int end) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// ofInt produces Integer values, so the cast holds.
				setProgressBarWidth((Integer)valueAnimator.getAnimatedValue());
			}
			
		});
		
		animator.setDuration(BUFFER_DATA_ANIMATION_DURATION);
		animator.setInterpolator(decelerateInterpolator);
		return animator;
	}
	
	public void setProgressBarWidth(int width) {
		final ViewGroup.LayoutParams params = progressBar.getLayoutParams();
		params.width = width;

		// Reassigning the params requests a new layout; changing the width field alone would not
		// resize the view.
		progressBar.setLayoutParams(params);
	}
	
	/**
	 * Update the progress bar width based on the current amount plus the item we are working towards
	 * 
	 * @param currentAmount the currently available amount in the buffer
	 * @param leftItem the first item to compare against
	 * @param rightItem the second item to compare against
	 */
	private void updateProgressBar(int currentAmount, StoreItem leftItem, StoreItem rightItem) {
		int leftValue = leftItem == null ? 0 : leftItem.getPrice();
		int rightValue = rightItem != null ? rightItem.getPrice() : 0;
		
		int width = computeWidth(currentAmount, leftValue, rightValue);
		
		setProgressBarWidth(width);
	}
	
	/**
	 * Given the input range and the output range compute where the input value will map to the output
	 * 
	 * @param value the value to compute in terms of the output
	 * @param min minimum of the input range
	 * @param max maximum of the input range
	 * @return the value corresponding to the parameter value on the output range
	 */
	private int computeWidth(int value, int min, int max) {
		// The lower bound is the bar height, so the bar never gets narrower than it is tall.
		int targetMin = height;
		int targetMax = fullWidth;
		
		// an empty range or a value past the maximum maps to the full width
		if (min == max || value > max) return targetMax;

		// clamp to the min & max
		if (value < min) value = min;
		if (value > max) value = max;
		
		// compute the percent the value sets between the two values
		float percent = (value - min) / (float)(max - min);
		
		int offset = targetMax - targetMin;
		// Example: height 20, fullWidth 220, min 100, max 300, value 200 gives 0.5, so 200 * 0.5 +
		// 20 = 120.
		return (int)(offset * percent) + targetMin;
	}
}

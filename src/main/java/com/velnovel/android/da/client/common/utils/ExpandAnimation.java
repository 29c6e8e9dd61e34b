/*
 * Animates a view from one pixel tall to its natural height over 200 ms, changing its layout
 * height on each frame. The constructor measures the view against its parent's current width, so
 * the parent must already be laid out.
 */
package com.velnovel.android.da.client.common.utils;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ExpandAnimation extends Animation {

	  private int targetHeight;
	  private View view;

	  public ExpandAnimation(View view) {
	      this.view = view;
	      int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
	      view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	      targetHeight = view.getMeasuredHeight();
	      view.getLayoutParams().height = 1;
	      view.setVisibility(View.VISIBLE);
	      setDuration(200);
	  }

	  @Override
	  protected void applyTransformation(float interpolatedTime, Transformation t) {
	      // On the last frame the height goes back to WRAP_CONTENT so the view can resize if its
	      // content changes; earlier frames scale the measured height, e.g. 200 px at 0.25 gives
	      // 50.
	      view.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
	      view.requestLayout();
	  }

	  @Override
	  public boolean willChangeBounds() {
	      return true;
	  }

}

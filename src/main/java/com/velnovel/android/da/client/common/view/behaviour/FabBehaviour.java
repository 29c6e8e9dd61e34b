/*
 * Keeps a floating action button clear of a Snackbar in a CoordinatorLayout. Each Snackbar layout
 * is declared a dependency, and each time one moves, the button's vertical offset is recomputed
 * from it.
 */
package com.velnovel.android.da.client.common.view.behaviour;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class FabBehaviour extends CoordinatorLayout.Behavior<FloatingActionButton>
{
	public FabBehaviour ()
	{
	}


	public FabBehaviour (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}


	@Override
	public boolean layoutDependsOn (CoordinatorLayout parent, FloatingActionButton child, View dependency)
	{
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged (CoordinatorLayout parent, FloatingActionButton child, View dependency)
	{
		// A Snackbar at translationY 0 with height 48 gives -48. Math.min caps the result at 0, so
		// the button is never pushed below its resting place.
		float translationY = Math.min (0.0f, dependency.getTranslationY () - dependency.getHeight ());
		child.setTranslationY (translationY);
		return true;
	}
}

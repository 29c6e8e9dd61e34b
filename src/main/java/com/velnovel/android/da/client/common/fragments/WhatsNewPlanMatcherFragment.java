/*
 * Shows a static screen by inflating a single layout, with no arguments, saved state or listeners;
 * newInstance only calls the no-argument constructor, and the onCreate and onViewCreated overrides
 * just defer to the base class.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;

public final class WhatsNewPlanMatcherFragment extends BaseFragment
{
	public static WhatsNewPlanMatcherFragment newInstance()
	{
	    return new WhatsNewPlanMatcherFragment();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container,
		final Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return layoutInflater.inflate(R.layout.fragment_whats_new_plan_matcher, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}

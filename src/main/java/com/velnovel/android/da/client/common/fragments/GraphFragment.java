/*
 * Shows a bar graph: the layout is inflated first, then once the view exists its image view is
 * given a new BarGraphDrawable built from the host activity.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.GraphActivity;
import com.velnovel.android.da.client.common.view.BarGraphDrawable;

public final class GraphFragment extends BaseFragment
{
	/**
	 * Public so other code can reach the drawable; null until onViewCreated runs, and replaced
	 * each time the view is recreated.
	 */
	public BarGraphDrawable graphDrawable;
	private View	rootView;
	private ImageView graphImage;
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate(R.layout.graph, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState);
		
		graphImage = (ImageView) rootView.findViewById(R.id.graph);
		// The cast needs a GraphActivity host; any other activity throws ClassCastException here.
		graphDrawable = new BarGraphDrawable((GraphActivity)getActivity());
		graphImage.setImageDrawable( graphDrawable );
	}
}

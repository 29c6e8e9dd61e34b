/*
 * Shared base for alarm fragments. It inflates an empty vertical layout that stays GONE until a
 * subclass fills it and shows it, and it keeps the attaching activity as an AlertRuleCallbacks
 * delegate.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.AlertRuleCallbacks;
import com.velnovel.android.da.common.util.Logger;

/**
 * Base class for alarms fragments
 */
public abstract class AlarmsBaseFragment extends BaseFragment {
	
	protected AlertRuleCallbacks			delegate;
	protected Context						context;
	protected Resources						res;

	protected LayoutInflater 				inflater;
	protected View 							rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// context, res, inflater and rootView are stored for subclasses, which use them after this
    	// method returns, for example in onViewCreated.
    	context		= this.getActivity();
    	res			= this.getResources();
        
    	this.inflater 	= inflater;
        rootView 	= this.inflater.inflate(R.layout.linear_layout_vertical, container, false);
        rootView.setVisibility(View.GONE);
		return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
        	// A failed cast is only logged, not thrown, so delegate stays unset for an activity
        	// that lacks the interface.
        	delegate = (AlertRuleCallbacks) activity;
        }
        catch(ClassCastException e)
        {
        	Logger.error("AlarmsBaseFragment", "Activity must implement IAlarmsConfigureDelegate");
        }
    }
}

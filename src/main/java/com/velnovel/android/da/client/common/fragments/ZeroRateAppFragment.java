package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.AppListAdapter;
import com.velnovel.android.da.client.common.interfaces.CheckBoxListCallbacks;

/**
 * Lists apps for the zero rate choice. listener is public because ZeroRateAppItemClickListener
 * reads it.
 */
public final class ZeroRateAppFragment extends BaseFragment {
    public CheckBoxListCallbacks listener;
    public AppListAdapter adapter;

    private LayoutInflater inflater;
    private Context context;
    private View rootView;
    public ListView listView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity provides the listener
        this.listener = (CheckBoxListCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity is used as the context, so this runs only after attach.
        this.context = getActivity();
        this.inflater = inflater;

        this.rootView = this.inflater.inflate(R.layout.zero_rate_app, container, false);

            this.listView = (ListView) this.rootView.findViewById (R.id.list_view);

            // Cache the color at this point so that afterward scrolls don't have black highlights
            this.listView.setCacheColorHint (getThemeAttributeValue(R.attr.activity_background));

            // Initially we keep the list hidden
            this.listView.setVisibility(View.GONE);

        // Use this fragment's custom view as the root view to be displayed
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}

/*
 * Inflates the apps list container and returns its root view with both the list and the no-usage
 * text hidden. The inflater, container, resources and the views found in the layout are kept in
 * fields; the list, text and adapter fields are public.
 */
package com.velnovel.android.da.client.common.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.UsageListAdapter;

public final class AppsListFragment extends BaseFragment
{
   
    
    public ListView appsList;
    public TextView noUsageText;
    public UsageListAdapter appsAdapter;
    private LayoutInflater inflater;
    private ViewGroup parentGroup;
    private Resources listResources;
    private View containerView;
    private ViewGroup container;
private LinearLayout rootLayout;

 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        parentGroup = container;
        this.listResources = getResources();
        this.container = container;
        containerView = this.inflater.inflate(R.layout.apps_list_container, this.container, false);
        appsList = (ListView)containerView.findViewById(R.id.list_view);
        rootLayout = (LinearLayout)containerView.findViewById(R.id.root);
        // The no-usage text is searched for inside the root layout, so R.id.no_usage must sit
        // under R.id.root in apps_list_container.
        noUsageText = (TextView) rootLayout.findViewById(R.id.no_usage);
        // Setting the list's cache colour hint to the theme's activity background makes the list's
        // scroll drawing match the screen background.
        appsList.setCacheColorHint(getThemeAttributeValue(R.attr.activity_background));
        // Neither the list nor the no-usage text shows until something sets its visibility again.
        appsList.setVisibility(View.GONE);
        noUsageText.setVisibility(View.GONE);
        return containerView;

    }

  
}

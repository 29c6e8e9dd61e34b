/*
 * Plan-matcher settings screen built from a plan overview header, a divider and a notification
 * toggle row, all inside a vertical layout that starts invisible. onAttach takes the host activity
 * as the RegionPlanCallbacks delegate, and both toggle listeners report through it. The fragment
 * also serves as a PopupMenu item listener. Picks from the regions dropdown are mapped back into
 * the public regions list, and the new selection is adopted only when delegate.selectRegion
 * accepts it. The public fields selectedRegion, regions and regionButton are read there without
 * null checks, so they must be set before the first menu pick.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.RegionPlanCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;

import java.util.List;

/**
 * Shows a plan overview header, a divider and a notification toggle, and reacts to picks from the
 * regions dropdown through onMenuItemClick(MenuItem).
 */
public final class SettingsPlanMatcherFragment 
extends BaseFragment 
implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {

	/**
	 * Current region. onMenuItemClick compares its region code with the picked one and replaces it
	 * after the delegate accepts the pick.
	 */
	public AvailableRegion 			selectedRegion;
	public List<AvailableRegion> 	regions;
	public RegionPlanCallbacks			delegate;
	/**
	 * Its text is set to the region name whenever a new selection is accepted.
	 */
	public IcomoonIconButton		regionButton;
	private Context					context;
	private LayoutInflater			inflater;
	private LinearLayout			container;
	public View						rootView;
	private View					planOverviewRow, notificationRow;
	public View 					planOverviewDivider;
	public CheckBox					notificationCheckBox;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.inflater = inflater;

		context = getActivity();

		rootView = this.inflater.inflate(R.layout.linear_layout_vertical, container, false);

		// Fills the inherited resources field.
		resources = getResources();

		this.container = (LinearLayout) rootView.findViewById(R.id.root);

		// Rows are added in this order: header, divider, then notification toggle.
		planOverviewRow = RowViewFactory.createHeaderRowFromResource(context, R.string.Title_PlanOverview, this.inflater, this.container);
		planOverviewDivider = RowViewFactory.createDivider(context, this.inflater);	
		notificationRow = RowViewFactory.createTextDescriptionRow(
				context, 
				R.string.Settings_Toggle_Notifications, 
				R.string.PlanRecommender_SettingsEnableNotifications, 
				this.inflater);
		notificationCheckBox = (CheckBox) notificationRow.findViewById(R.id.checkbox);
		
		this.container.addView(planOverviewRow);
		this.container.addView(planOverviewDivider);
		this.container.addView(notificationRow);
		
		// A row click must flip the checkbox itself. A direct checkbox click has already toggled
		// it, so that listener only reports. Both paths pass the new state to setPlanMatcherNotificationEnabled.
		notificationRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                notificationCheckBox.setChecked(!notificationCheckBox.isChecked());
		        delegate.setPlanMatcherNotificationEnabled(notificationCheckBox.isChecked());
			}
		});
		
		notificationCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        delegate.setPlanMatcherNotificationEnabled(notificationCheckBox.isChecked());

			}
		});
		
		// The view is hidden when created and is returned that way to the framework.
		rootView.setVisibility(View.INVISIBLE);
		return rootView;
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		try { 
			delegate = (RegionPlanCallbacks) activity;
		} catch (ClassCastException e) {
			Log.e("SettingsPlanMatcherFrag", "ISettingsDelegate not implemented");
		}
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
        boolean handled = false;

        // Only items in the regions_dropdown group are handled and return true. Any other group
        // leaves handled false, so the click is reported as not consumed.
        final int group = item.getGroupId();
        switch(group) {
            case R.id.regions_dropdown:
                // The item id is used directly as an index into regions, so the menu items must
                // use ids 0 to n-1 in list order. For example, id 2 picks regions.get(2).
                final int menuItemIndex = item.getItemId();
                final AvailableRegion clickedRegion = regions.get(menuItemIndex);
                final String clickedRegionCode = clickedRegion.getRegionCode();

                // Update selection if necessary
                if (!clickedRegionCode.equals(selectedRegion.getRegionCode())) {
                    // selectedRegion and the button label only change when the delegate accepts
                    // the region.
                    if (delegate.selectRegion(clickedRegion)) {
                        // Reached only when the picked region code differs from the current one
                        // and the delegate returned true. Picking the current region again changes
                        // nothing, but the click still counts as handled.
                        selectedRegion = clickedRegion;
                        regionButton.setText(selectedRegion.getName());
                    }
                }

                handled = true;
            default:
                break;
        }

        return handled;
	}
}

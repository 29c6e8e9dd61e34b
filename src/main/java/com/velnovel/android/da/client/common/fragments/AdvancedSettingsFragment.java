/*
 * Builds an advanced-settings screen of toggle rows and passes each toggle to the host activity
 * through the region-plan callbacks interface. onAttach casts the activity to that interface.
 * onCreateView inflates the rows, wires their listeners and leaves the root invisible. refresh,
 * which must follow onCreateView, loads the current values from the host and then makes the root
 * visible. The anonymous-reporting box is stored inverted, so checked means reporting is off, and
 * the data-prompt row exists only below Lollipop.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.RegionPlanCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

public final class AdvancedSettingsFragment extends BaseFragment
{
	private LayoutInflater inflater;
	private Context context;
	private CheckBox anonymousCheckBox;
	private CheckBox dataPromptCheckBox;
	private View settingsRootView;
	private RegionPlanCallbacks settingsDelegate;
	/**
	 * Set once in onCreateView; when false, dataPromptRow and dataPromptCheckBox stay null, so
	 * every use of them is guarded by this flag.
	 */
	private boolean legacyPlatform;

	private View headerView;
	private View anonymousReportingRow;
	private LinearLayout container;
	
	private View dataPromptRow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.inflater = inflater;
		this.context = getActivity();
		
		settingsRootView = this.inflater.inflate(R.layout.linear_layout_vertical, container, false);
		resources = getResources();

		this.container = (LinearLayout) settingsRootView.findViewById(R.id.root);
		headerView = RowViewFactory.createHeaderRowFromResource(context, R.string.Settings_Header_Advanced, this.inflater, this.container);
		
		// Anonymous Reporting
		anonymousReportingRow = RowViewFactory.createTextDescriptionRow(context, R.string.Settings_Toggle_AnonymousReporting, R.string.Settings_Toggle_AnonymousReportingDescription, this.inflater);
		anonymousCheckBox = (CheckBox)anonymousReportingRow.findViewById(R.id.checkbox);
		
		// True for API levels below 21, where the data-prompt toggle is offered.
		legacyPlatform = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		
		// Data Prompt
		if (legacyPlatform)
		{
			dataPromptRow = RowViewFactory.createTextDescriptionRow(context, R.string.Settings_Toggle_EnableDataPrompt, R.string.Settings_Toggle_Subtitle_EnableDataPrompt, this.inflater);
			dataPromptCheckBox = (CheckBox)dataPromptRow.findViewById(R.id.checkbox);
		}

		this.container.addView(headerView);
		this.container.addView(anonymousReportingRow);
		// Whichever row ends up last has its line break hidden: the data-prompt row on older
		// platforms, otherwise the reporting row.
		if (legacyPlatform)
		{
			this.container.addView(dataPromptRow);
			RowViewFactory.hideLineBreak(dataPromptRow);
		}
		else
		{
			RowViewFactory.hideLineBreak(anonymousReportingRow);
		}
		
		anonymousReportingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row flips the box by hand, then sends the inverse of the new state,
				// so checking the box disables reporting.
				anonymousCheckBox.setChecked(!anonymousCheckBox.isChecked());
				settingsDelegate.setReportingEnabled(!anonymousCheckBox.isChecked());
			}
		});
		
		if (legacyPlatform)
		{
			dataPromptRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dataPromptCheckBox.setChecked(!dataPromptCheckBox.isChecked());
					settingsDelegate.setDataDisabledMessageEnabled(dataPromptCheckBox.isChecked());
				}
			});
			
			// Tapping the box itself already toggles it through CheckBox's own click handling, so
			// this listener only reports the new state.
			dataPromptCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					settingsDelegate.setDataDisabledMessageEnabled(dataPromptCheckBox.isChecked());
				}
			});
		}

		anonymousCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsDelegate.setReportingEnabled(!anonymousCheckBox.isChecked());
			}
		});
		
		settingsRootView.setVisibility(View.INVISIBLE);

		return settingsRootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			settingsDelegate = (RegionPlanCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			Log.e("AdvanceSettingsFragment", "Activity must implement ISettingsDelegate");
		}
	}

	public void refresh()
	{
		// Inverted to match the listeners: reporting enabled shows as an unchecked box.
		anonymousCheckBox.setChecked(!settingsDelegate.isReportingEnabled());
		
		if (legacyPlatform)
		{
			dataPromptCheckBox.setChecked(settingsDelegate.isDataDisabledMessageEnabled());
		}
		
		settingsRootView.setVisibility(View.VISIBLE);
	}

}

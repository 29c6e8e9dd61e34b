/*
 * Shows a header plus Wi-Fi and roaming rows whose check boxes choose which plan modes appear in
 * the persistent notification, and passes each change to the host activity. The view is inflated
 * invisible in onCreateView, the rows are built in onViewCreated, and click listeners are bound in
 * each onResume, after the rows exist. onAttach casts the host to the region-plan callbacks
 * interface, so a host without it fails with ClassCastException.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.RegionPlanCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

public final class PlansAndAlarmsFragment extends BaseFragment
{

	private View wifiRow;
	private View roamingRow;
	private View notificationRow;
	public RegionPlanCallbacks settingsDelegate;
	public View plansRootView;
	private LayoutInflater inflater;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.inflater = inflater;
		this.context = getActivity();
		
		plansRootView = this.inflater.inflate(R.layout.theme, container, false);
		plansRootView.setVisibility(View.INVISIBLE);

		return plansRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		bindToggle(PlanModeTypeEnum.Roaming);
		bindToggle(PlanModeTypeEnum.Wifi);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		LinearLayout container = (LinearLayout) plansRootView.findViewById(R.id.root);

		notificationRow = RowViewFactory.createHeaderRowFromResource(context, R.string.PlansAndAlarms_Caption_DisplayInPersistentNotification, inflater, container);
		wifiRow = RowViewFactory.createTextRow(context, R.string.Title_WiFi, inflater);
		roamingRow = RowViewFactory.createTextRow(context, R.string.Title_Roaming_Camel, inflater);

		// Cleared before adding so the container holds only the header, Wi-Fi and roaming rows, in
		// that order.
		container.removeAllViews();
		container.addView(notificationRow);
		container.addView(wifiRow);
		container.addView(roamingRow);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		settingsDelegate = (RegionPlanCallbacks) activity;
	}

	public CheckBox getCheckBox(final PlanModeTypeEnum planMode)
	{

		// Any mode other than Roaming resolves to the Wi-Fi row.
		View row = planMode == PlanModeTypeEnum.Roaming ? roamingRow : wifiRow;

		CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
		return checkBox;
	}

	private void bindToggle(final PlanModeTypeEnum mode)
	{
		final CheckBox checkBox = getCheckBox(mode);

		View row = mode == PlanModeTypeEnum.Roaming ? roamingRow : wifiRow;

		// Rebinding on every resume replaces the previous listener, since a view keeps only one
		// click listener.
		row.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkBox.setChecked(!checkBox.isChecked());
				// Sends the box's new state after flipping it, so the host receives true when the
				// mode should be shown.
				settingsDelegate.setPlanModeShownInNotification(mode, checkBox.isChecked());
			}
		});
	}

}

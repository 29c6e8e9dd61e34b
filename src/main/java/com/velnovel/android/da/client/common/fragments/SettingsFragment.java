/*
 * Builds a general settings screen with a header and two toggle rows, one for the persistent
 * notification and one for the status bar icon, and passes each toggle to the host activity
 * through RegionPlanCallbacks. onAttach gets that activity and onCreateView inflates a hidden
 * vertical layout. onViewCreated then fills the layout with rows from RowViewFactory and wires
 * their clicks. refreshState loads both checkbox states from the delegate, shows the view, and
 * greys out the rows when isPostNotificationAllowed is false. The status bar row is enabled only
 * while the persistent checkbox is checked.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.RegionPlanCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

/**
 * Fragment with the general settings toggles (persistent notification and status bar icon).
 */
public final class SettingsFragment
extends BaseFragment {


	private LayoutInflater			inflater;
	private Resources				fragmentResources;
	/**
	 * Set in onAttach from the host activity. It stays null if the activity does not implement
	 * RegionPlanCallbacks, because the cast failure is only logged.
	 */
	private RegionPlanCallbacks		delegate;
	private boolean					googleServicesEnabled;
	private LinearLayout			container;
	private View					rootView, headerView, persistentRow;
	public View 					statusBarRow;
	private Context					context;
	private CheckBox				statusBarCheckBox;
	public CheckBox					persistentCheckBox;
	private TextView				persistentDescription;
	private TextView				statusBarDescription;

	/**
	 * Always stores false under the googleServicesEnabled argument, which onViewCreated reads back
	 * into the field.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment settingsFragment = new SettingsFragment();

		Bundle args = new Bundle();
		args.putBoolean("googleServicesEnabled", false);
		settingsFragment.setArguments(args);

		return settingsFragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		this.inflater = inflater;

		context = getActivity();

		rootView = this.inflater.inflate(R.layout.linear_layout_vertical, container, false);

		// The root view will be invisible until refreshState() is called.
		rootView.setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fragmentResources = getResources();

		// A fragment built without newInstance has no arguments bundle, so the flag keeps its
		// default of false.
		if (getArguments() != null) {
			googleServicesEnabled = getArguments().getBoolean("googleServicesEnabled");
		}

		// Main container held by fragment
		container = (LinearLayout) rootView.findViewById(R.id.root);

		// General header row
		headerView = RowViewFactory.createHeaderRowFromResource(context, R.string.Settings_Header_General, inflater, container);

				headerView.findViewById(R.id.header_line).setVisibility(View.GONE);

		// Persistent notification row/checkbox
		persistentRow = RowViewFactory.createTextDescriptionRow(context, R.string.Settings_Toggle_PersistentNotification,
				R.string.Settings_Toggle_Subtitle_ImprovesAccuracy, inflater);
		// The description views are kept so that refreshState can swap their text when
		// notifications are not allowed.
		persistentDescription = (TextView) persistentRow.findViewById(R.id.description);
		persistentCheckBox = (CheckBox) persistentRow.findViewById(R.id.checkbox);

		// Status bar icon row/checkbox
		statusBarRow = RowViewFactory.createTextDescriptionRow(context, R.string.Settings_Toggle_StatusBarIcon,
				R.string.Settings_Toggle_Subtitle_ShowStatusBarIcon, inflater);
		statusBarCheckBox = (CheckBox) statusBarRow.findViewById(R.id.checkbox);
		statusBarDescription = (TextView) statusBarRow.findViewById(R.id.description);
				
		// The order of addView sets the on-screen order: header, then the persistent row, then the
		// status bar row.
		container.addView(headerView);
		container.addView(persistentRow);
		container.addView(statusBarRow);
		
		persistentRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // A row click flips the checkbox itself. The status bar row's enabled state then
                // follows the new persistent state alone, so unchecking greys it out at alpha 0.25
                // before the delegate is told.
                persistentCheckBox.setChecked(!persistentCheckBox.isChecked());
				updateStatusBarEnabled(persistentCheckBox.isChecked());
		        delegate.setPersistentNotificationEnabled(persistentCheckBox.isChecked());
			}
		});
		
		// The status bar toggle is reported through setStatusIconEnabled.
		statusBarRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				statusBarCheckBox.setChecked(!statusBarCheckBox.isChecked());
                delegate.setStatusIconEnabled(statusBarCheckBox.isChecked());
			}
		});
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try { 
			delegate = (RegionPlanCallbacks) activity;
		} catch (ClassCastException e) {
			Log.e("SettingsFragment", "Activity must implement ISettingsDelegate");
		}
	}

	/**
	 * Reads the views built in onViewCreated and the delegate set in onAttach, so it only works
	 * after both have run.
	 */
	public void refreshState() {
		persistentCheckBox.setChecked(delegate.isPersistentNotificationEnabled());
		statusBarCheckBox.setChecked(delegate.isStatusIconEnabled());

		rootView.setVisibility(View.VISIBLE);

		boolean	hasRegions = delegate.isPostNotificationAllowed();
		
		// The status bar row needs both conditions. For example, a checked persistent box with
		// hasRegions false still leaves the status row disabled at alpha 0.25.
		updateStatusBarEnabled(persistentCheckBox.isChecked() && hasRegions);
	
		persistentRow.setEnabled(hasRegions);
		statusBarRow.setEnabled(persistentCheckBox.isChecked() && hasRegions);

		// The persistent row fades through its inner root view, while updateStatusBarEnabled fades
		// the whole status bar row.
		LinearLayout persistentRowRoot = (LinearLayout) persistentRow.findViewById(R.id.root);
		if (hasRegions) {
			persistentRowRoot.setAlpha(1f);
			persistentDescription.setText(getString(R.string.Settings_Toggle_Subtitle_ImprovesAccuracy));
			statusBarDescription.setText(getString(R.string.Settings_Toggle_Subtitle_ShowStatusBarIcon));
		} else {
			persistentRowRoot.setAlpha(.25f);
			persistentDescription.setText(R.string.Settings_EnableAppNotifications);
			statusBarDescription.setText(R.string.Settings_EnableAppNotifications);
		}
	}

    /**
     * Enables or disables the status bar description, checkbox and row together, and sets the
     * row's alpha to 1 when enabled or 0.25 when disabled.
     */
    private void updateStatusBarEnabled(final boolean enabled) {
		statusBarRow.findViewById(R.id.description).setEnabled(enabled);
		statusBarCheckBox.setEnabled(enabled);
		statusBarRow.setEnabled(enabled);
		if (!enabled) {
			statusBarRow.setAlpha(.25f);
		} else {
			statusBarRow.setAlpha(1f);
		}
	}
}

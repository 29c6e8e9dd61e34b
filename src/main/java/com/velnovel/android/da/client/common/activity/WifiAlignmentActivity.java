package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.fragment.AlignmentFragment;
import com.velnovel.android.da.client.common.interfaces.AlignmentChoiceListener;

public class WifiAlignmentActivity extends DrawerActivity implements AlignmentChoiceListener
{
	// --------------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------------

	/** Whether we have performed alignment yet this session */
	private boolean alignmentApplied = false;

	/** The wi-fi alignment fragment for the user to choose from */
	private AlignmentFragment alignmentFragment;

	// --------------------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------------------

	public WifiAlignmentActivity()
	{
		super(R.string.WiFiAlignment_Choose, true, false, R.layout.phone_layout_empty, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the wi-fi alignment fragment and show it as the content
		alignmentFragment = new AlignmentFragment();
		addFragment(alignmentFragment);
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.activity.DrawerActivity#restoreAlignmentChoice()
	 */
	@Override
	protected final void loadContent()
	{
		if (isConnectedToEngine())
		{
			String wifiAlignment = syncFetchPreference("wifi_alignment", "");
			// Any stored value other than "mobile", including the empty default, selects the
			// calendar option.
			boolean alignToMobile = wifiAlignment.equals("mobile");

			// If we haven't performed alignment yet this session
			if (!alignmentApplied)
			{
				// Only the first restore in this activity instance sets the buttons. Later calls
				// leave them as they are.
				alignmentApplied = true;

				// Check the option matching the stored alignment
				alignmentFragment.calendarButton.setChecked(!alignToMobile);
				alignmentFragment.mobileButton.setChecked(alignToMobile);
			}
		}
		// Runs even when the service is not connected, so progress is always hidden.
		showContent();
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.activity.UsageViewBaseActivity#createModel()
	 */
	@Override
	protected final ActivityModel createModel()
	{
		return null;
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.interfaces.AlignmentChoiceListener#saveAlignmentPreference
	 * (boolean)
	 */
	@Override
	public final void saveAlignmentPreference(final boolean alignToMobile)
	{
		final String wifiAlignment;
		if (alignToMobile)
		{
			wifiAlignment = "mobile";
		}
		else
		{
			// This is the value written for the calendar choice. restoreAlignmentChoice only
			// compares against "mobile", so any other string reads back as calendar.
			wifiAlignment = "calender";
		}

		// Update the cycle alignment preference
		if (DataAssistantApplication.isSyncServiceBound())
		{
			// If the application is not initialized, the choice is not stored at all.
			syncUpdatePreference("wifi_alignment", wifiAlignment);
		}
	}
}

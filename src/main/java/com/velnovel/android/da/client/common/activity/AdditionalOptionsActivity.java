package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.fragment.OptionFragment;
import com.velnovel.android.da.client.common.interfaces.OptionListener;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.CollectionHelper;

import java.io.Serializable;

/**
 * Activity that shows any additional plan options the user may select from
 */
public class AdditionalOptionsActivity extends DrawerActivity implements OptionListener
{
	// --------------------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------------------

	/** Option indices, as handed to the option fragments and back to {@link #openOption(int)} */
	private static final int INDEX_OPTION_HOUR_OF_THE_DAY = 0;
	private static final int INDEX_OPTION_ZERO_RATED_APP = 1;
	private static final int INDEX_OPTION_ZERO_RATED_TIME = 2;
	private static final int INDEX_OPTION_DATA_ROLLOVER = 3;
	private static final int INDEX_OPTION_DATA_ALLOCATION = 4;

	// --------------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------------

	/** Whether we have already setup the options */
	private boolean initialized = false;

	/** The plan config we are using to display any additional options for */
	private IPlanConfig planConfig;

	// --------------------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------------------

	public AdditionalOptionsActivity()
	{
		super(R.string.Settings_AdditionalOptions, true, false, R.layout.phone_layout_empty, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// Synchronise plan config with database
		if (planConfig.getIsShared())
		{
			// Re-reads the plan on every resume so that edits made in the option activities
			// started from here are reflected. Any plan that is neither shared nor Mobile is
			// re-read by its own plan mode type.
			planConfig = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
		}
		else if (planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile)
		{
			planConfig = (IPlanConfig) syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
		}
		else
		{
			planConfig = (IPlanConfig) syncFetchPlanByType(planConfig.getPlanModeType()).get(0);
		}
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.activity.DrawerActivity#setupFragments()
	 */
	@Override
	protected final void loadContent()
	{
		super.loadContent();

		// Guards against adding the option fragments twice if setupFragments runs again, which
		// would duplicate every option in content_frame.
		if (!initialized)
		{
			initialized = true;

			// Assumes the launching intent carries extras with ARG_PLAN_MODE_TYPE; the plan mode
			// type drives every option decision below.
			final PlanModeTypeEnum planModeType =
					(PlanModeTypeEnum) getIntent().getExtras().getSerializable("ARG_PLAN_MODE_TYPE");

			final boolean inSharedPlan = syncGetIsSharedPlanActive();

			// The shared plan config is only used for Mobile. A Roaming plan opened while a shared
			// plan is active still loads the device's own plan.
			if (inSharedPlan && planModeType == PlanModeTypeEnum.Mobile)
			{
				planConfig = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
			}
			else
			{
				planConfig = (IPlanConfig) syncFetchPlanByType(planModeType).get(0);
			}

			// If the set hour interval type is set to daily and it's a recurring
			// plan, then we can't set the hour of the day
			if (planConfig.getIntervalCount() != 1 || !planConfig.getIsRecurring()
					|| planConfig.getIntervalType() != IntervalTypeEnum.Daily)
			{
				// If we are in a shared plan and we are not the owner, then we can't set the hour
				// of the day, and no further options are shown
				if (planConfig.getIsShared()
						&& !syncFetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getAmGroupOwner())
				{
					// This check sits inside the hour-of-day branch. A non-owner on a plan with a
					// one-day recurring interval never reaches it and can still see data
					// allocation.
					return;
				}
				addOptionFragment(INDEX_OPTION_HOUR_OF_THE_DAY);
			}

			// These flags follow inSharedPlan, not planConfig.getIsShared(). A Roaming plan viewed
			// while a shared plan is active gets only data allocation, based on its own usage
			// limit.
			final boolean showDataAllocation;
			final boolean showZeroRatedApp;
			final boolean showZeroRatedTime;
			final boolean showDataRollover;

			if (inSharedPlan)
			{
				// In a shared plan, we only have the data allocation option,
				// and then only if the plan has a data limit
				showDataAllocation = planConfig.getUsageLimit() != -1;
				// A usage limit of -1 means unlimited, so an unlimited shared plan shows no
				// options beyond the hour of day.
				showZeroRatedApp = false;
				showZeroRatedTime = false;
				showDataRollover = false;
			}
			else
			{
				showDataAllocation = false;

				// Only show the zero rated app option if it's a mobile plan
				showZeroRatedApp =
						planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile;

				// Only show the zero rated time option if it's a mobile or roaming plan
				showZeroRatedTime =
						planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile
								|| planConfig.getPlanModeType() == PlanModeTypeEnum.Roaming;

				// Only show the data rollover option if it's a recurring mobile plan and isn't unlimited
				showDataRollover =
						planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile
								&& planConfig.getUsageLimit() != -1 && planConfig.getIsRecurring();
			}

			// Each fragment is appended to content_frame, so the order of these calls is the
			// display order.
			if (showZeroRatedApp)
			{
				addOptionFragment(INDEX_OPTION_ZERO_RATED_APP);
			}

			if (showZeroRatedTime)
			{
				addOptionFragment(INDEX_OPTION_ZERO_RATED_TIME);
			}

			if (showDataRollover)
			{
				addOptionFragment(INDEX_OPTION_DATA_ROLLOVER);
			}

			if (showDataAllocation)
			{
				addOptionFragment(INDEX_OPTION_DATA_ALLOCATION);
			}
		}
	}

	/** Adds an option fragment for the given option */
	private void addOptionFragment(int index)
	{
		// The index is passed back to openOption when this option is chosen.
		OptionFragment optionFragment = OptionFragment.newInstance(index);
		getSupportFragmentManager().beginTransaction()
									.add(R.id.content_frame, optionFragment)
									.commit();
	}

	// --------------------------------------------------------------------------------------------
	// OptionListener Interface
	// --------------------------------------------------------------------------------------------

	@Override
	public final void openOption(int index)
	{
		// Stays null when a dialog is shown instead, so no activity is started.
		Intent intent = null;
		switch (index)
		{
			case INDEX_OPTION_HOUR_OF_THE_DAY:
				intent = new Intent(this, SetHourActivity.class);
				// The plan config implementation must be Serializable or this cast throws
				// ClassCastException.
				intent.putExtra("PLAN_CONFIG", (Serializable) planConfig);
				break;
			case INDEX_OPTION_ZERO_RATED_APP:
				// The usage access dialog appears only when zero-rated apps exist and usage access
				// is unavailable. With no zero-rated apps, the picker opens directly.
				if (!CollectionHelper.isNullOrEmpty(syncFetchZeroRatedAppRulesForPlanConfig((PlanConfig) planConfig))
						&& AppOpsUtil.isUsageAccessSettingsMissing(getPackageManager()))
				{
					requestUsagePopup(false);
				}
				else
				{
					intent = new Intent(this, ZeroRateAppActivity.class);
					intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
				}
				break;
			case INDEX_OPTION_ZERO_RATED_TIME:
				intent = new Intent(this, ZeroRatedTimeActivity.class);
				intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
				break;
			case INDEX_OPTION_DATA_ROLLOVER:
				intent = new Intent(this, DataRolloverActivity.class);
				intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
				break;
			case INDEX_OPTION_DATA_ALLOCATION:
				// Data allocation needs a network connection; otherwise the no-internet dialog is
				// shown and nothing is opened.
				if (AppUtil.isNetworkAvailable(this))
				{
					intent = new Intent(this, DataAllocationActivity.class);
					intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
				}
				else
				{
					showDialogByType(DialogType.NoInternetDialog);
				}
				break;
			default:
				break;
		}

		if (intent != null)
		{
			startActivity(intent);
		}
	}
}

package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.AlreadyPartOfPlanDialog;
import com.velnovel.android.da.client.common.dialog.ConfirmDialog;
import com.velnovel.android.da.client.common.dialog.MessageDialogHelper;
import com.velnovel.android.da.client.common.dialog.OptInDialog;
import com.velnovel.android.da.client.common.dialog.DeviceNameDialog;
import com.velnovel.android.da.client.common.fragment.DeviceListFragment;
import com.velnovel.android.da.client.common.fragment.PinEntryFragment;
import com.velnovel.android.da.client.common.util.SharedPlanUtils;
import com.velnovel.android.da.client.common.data.PlanSetupType;
import com.velnovel.android.da.client.common.interfaces.PinEntryListener;
import com.velnovel.android.da.client.common.interfaces.SharedPlanListener;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;

import java.util.ArrayList;
import java.util.Set;

/**
 * Activity that shows the pin entry fragment for users wishing to join a shared plan
 */
public class JoinSharedPlanActivity extends SetupActivity implements PinEntryListener,
		SharedPlanListener
{
	// --------------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------------

	/** The pre-set pin code passed in the intent */
	private String preSetPin;

	/** The fragment we use to show the members of the shared plan */
	private DeviceListFragment deviceListFragment;

	/** The fragment we use to ask the user to enter a pin code */
	private PinEntryFragment pinEntryFragment;

	/** Flag used to denote that opt-in has been confirmed */
	private boolean optInConfirmed;

	/** Flag used to denote that we are in the process of leaving the shared plan we're in */
	private boolean leavingPlan;

	/**
	 * Flag that's used to denote that a request is in progress and so no further actions should be
	 * able to be carried out
	 */
	private boolean requestPending;

	// --------------------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------------------

	public JoinSharedPlanActivity()
	{
		super(R.string.SharePlan_Join_Title, true, false, R.layout.phone_layout_standard, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Store the pre-set PIN for the shared plan we wish to join
		Bundle extras = getIntent().getExtras();
		// Extras may be null. preSetPin then stays null, which the TextUtils.isEmpty checks treat
		// as no pre-set pin.
		if (extras != null)
		{
			preSetPin = extras.getString("ARG_SHARED_PLAN_PIN");
		}
		new StringBuilder("mPreSetPinForSharedPlan: ").append(preSetPin);

		// Initialise fragments and show the pin entry fragment
		pinEntryFragment = PinEntryFragment.newInstance();
		// Created up front so onDestroy and the response handlers can call isAdded and remove on
		// it without null checks.
		deviceListFragment = DeviceListFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
									.replace(R.id.content_frame, pinEntryFragment)
									.commit();
	}

	@Override
	protected void onDestroy()
	{
		// The device list is removed only after the combined join request succeeds. If it is still
		// added here, the join was not completed and the group is left.
		if (deviceListFragment.isAdded())
		{
			requestPending = true;
			asyncSendGroupLeaveRequest(getGuid());
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a request is in flight so the flow cannot be abandoned half way.
		if (!requestPending)
		{
			super.onBackPressed();
		}
	}

	/*
	 * @see com.velnovel.android.da.client.common.interfaces.PinEntryListener#onPinEntered(java.lang.String)
	 */
	@Override
	public final void onPinEntered(String poolId)
	{
		// Drops duplicate submissions, and any submission after the device list has replaced the
		// pin fragment. submitPreSetPin also goes through here, so the same guards apply to it.
		if (!requestPending && pinEntryFragment != null && pinEntryFragment.isAdded())
		{
			requestPending = true;
			asyncSendGroupFetchRequestWithPin(poolId);
		}
	}

	/*
	 * @see com.velnovel.android.da.client.common.interfaces.PinEntryListener#onNameEntered(java.lang
	 * .String )
	 */
	@Override
	public final void onNameEntered(String pin)
	{
		presentDialog(DeviceNameDialog.newInstance(pin));
	}

	/*
	 * @see com.velnovel.android.da.client.common.interfaces.PinEntryListener#onPinHelpRequested()
	 */
	@Override
	public final void onPinHelpRequested()
	{
		presentDialog(MessageDialogHelper.newInstance(getResources().getString(
				R.string.SharePlan_Notification_ObtainPINHelpMessage)));
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.interfaces.PinEntryListener#onDisplayNameConfirmed(java
	 * .lang.String)
	 */
	@Override
	public final void onDisplayNameConfirmed(String displayName)
	{
		// Store display name
		syncUpdateSharedPlanDeviceAndUserDisplayName(displayName);

		// Carry out combined join and display name request
		requestPending = true;
		// Cleared when the SendCombinedJoinAndRegisterRequest response arrives.
		asyncSendCombinedJoinAndRegisterRequest();
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.interfaces.PinEntryListener#getPreSetPin()
	 */
	@Override
	public final String getPreSetPin()
	{
		return preSetPin;
	}

	/*
	 * @see com.velnovel.android.da.client.common.interfaces.SharedPlanListener#onSharedPlanResponse
	 * (com.velnovel.android.da.common.sdk.entities.SharedPlanResponse)
	 */
	@Override
	protected final void handleSharedPlanSuccess(final SharedPlanResponse response)
	{
		super.handleSharedPlanSuccess(response);
		// These four request types clear the pending flag here. SendGroupFetchRequestWithPin
		// clears it in its own case below, and error dialogs clear it on dismissal.
		switch (response.getRequestType())
		{
			case SendGroupFetchServerIdOnlyRequestWithPin:
			case SendCombinedJoinAndRegisterRequest:
			case SendStatsReportRequest:
			case SendGroupLeaveRequest:
				requestPending = false;
				break;
			default:
				break;
		}

		switch (response.getRequestType())
		{
			case SendGroupFetchServerIdOnlyRequestWithPin:
				// If the remote server group ID matches the server group ID of the shared plan
				// we're in, then complete the join
				String deviceServerGroupId =
						syncFetchPreference("remote_shared_plan_server_id", "");
				// The stored server id is used once. It is cleared right after reading so the next
				// fetch starts from empty.
				syncUpdatePreference("remote_shared_plan_server_id", "");
				SharedPlanPlanConfig config = getSharedPlanConfig();
				// Not in a shared plan, or no server id came back: treat the pin as a fresh join.
				if (config == null || TextUtils.isEmpty(deviceServerGroupId))
				{
					submitPreSetPin();
				}
				else
				{
					String sharedPlanServerGroupId = config.getGroup().getServerGroupId();
					if (!TextUtils.isEmpty(sharedPlanServerGroupId))
					{
						// Same group means the device is already a member, so setup completes
						// without asking. A different group with a pre-set pin asks the user to
						// leave first. An empty local server id does nothing.
						if (deviceServerGroupId.equals(sharedPlanServerGroupId))
						{
							showJoinFragment(true);
						}
						else if (!TextUtils.isEmpty(preSetPin))
						{
							presentDialog(AlreadyPartOfPlanDialog.newInstance(preSetPin), false);
						}
					}
				}
				break;
			case SendCombinedJoinAndRegisterRequest:
				// Remove the device list fragment
				getSupportFragmentManager().beginTransaction().remove(deviceListFragment).commit();

				// Store plan config for mobile shared plan
				SharedPlanPlanConfig planConfig =
						syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
				planConfig.setIsConfigured(true);
				syncUpdateSharedPlanConfig(planConfig);

				// Send stats report
				requestPending = true;
				// Pending again so back stays blocked until the stats report response arrives;
				// that response completes the join.
				asyncSendStatsReportRequest();

				// Set SharedPlanDialogShown preference to true
				getSharedPreferences("mdm_preferences", 0).edit().putBoolean("SharedPlanDialogShown", true)
													.commit();

				// Re-read after the update so onPlanConfigured receives the stored state.
				planConfig =
						syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
				notifyPlanChanged(planConfig, true);

				// Report the event to Leanplum
				sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_SET_MOBILE_PLAN_COMPLETED);
				break;
			case SendStatsReportRequest:
				showJoinFragment(true);
				break;
			case SendGroupLeaveRequest:
				// Only a leave started from the already-part-of-a-plan dialog goes on to join with
				// the pre-set pin. The leave sent from onDestroy stops here.
				if (leavingPlan)
				{
					leavingPlan = false;
					submitPreSetPin();
				}
				break;
			case SendGroupFetchRequestWithPin:
				// Close pin entry fragment and show device list fragment
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
				transaction.replace(R.id.content_frame, deviceListFragment);

				Bundle bundle = new Bundle();
				Set<String> displayNames =
						SharedPlanUtils.getUniqueNames(syncFetchAllSharedPlanDevices());
				// Names are collected into a Set, so duplicate display names are listed once.
				bundle.putStringArrayList("ARG_STRING_LIST", new ArrayList<String>(displayNames));
				// Arguments are set before the transaction is committed so the fragment has them
				// when it is created.
				deviceListFragment.setArguments(bundle);

				transaction.commit();

				requestPending = false;
				break;
			default:
				break;
		}
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.activity.SetupActivity#onStatsReportCompleted(com
	 * .velnovel.android.da.common.sdk.entities.SharedPlanResponse)
	 */
	@Override
	protected final void onStatsReportCompleted(SharedPlanResponse response)
	{
		super.onStatsReportCompleted(response);
		if (response.getRequestType() == SharedPlanRequestTypeEnum.SendStatsReportRequest)
		{
			showJoinFragment(true);
		}
	}

	/*
	 * @see com.velnovel.android.da.client.common.activity.DrawerActivity#isDrawerEnabled()
	 */
	@Override
	protected final boolean isDrawerEnabled()
	{
		return false;
	}

	/*
	 * @see
	 * com.velnovel.android.da.client.common.activity.SetupActivity#onPinRestored()
	 */
	@Override
	protected final void onPinRestored()
	{
		super.onPinRestored();

		// If we have a pre-set pin, then check the pin
		if (!TextUtils.isEmpty(preSetPin))
		{
			SharedPlanPlanConfig config = getSharedPlanConfig();
			if (config != null)
			{
				new StringBuilder("In shared plan. Server group id: ").append(config.getGroup().getServerGroupId());
				requestPending = true;
				asyncSendGroupFetchServerIdOnlyRequestWithPin(preSetPin);
			}
			else if (!syncGetReportingEnabled())
			{
				presentDialog(OptInDialog.newInstance(PlanSetupType.JoinShared), false);
			}
			else
			{
				submitPreSetPin();
			}
		}
	}

	/*
	 * @see com.velnovel.android.da.client.common.activity.SetupActivity#onDialogDismissed()
	 */
	@Override
	public final void onDialogDismissed(ConfirmDialog confirmDialog)
	{
		super.onDialogDismissed(confirmDialog);
		switch (confirmDialog.getDialogType())
		{
			case SharedPlanOptInToJoinDialog:
			case AlreadyPartOfAPlanDialog:
				// optInConfirmed is reset when these dialogs are shown and set on confirm.
				// Dismissing without confirming completes setup without a stats report.
				if (!optInConfirmed)
				{
					showJoinFragment(false);
				}
				break;
			case NoInternetDialog:
			case SharedPlanServerErrorDialog:
			case SharedPlanPinNotRecognisedDialog:
				// Error dialogs end the request so the user can retry or go back.
				requestPending = false;
				break;
			default:
				break;
		}
	}

	/*
	 * @see com.velnovel.android.da.client.common.activity.SetupActivity#onDialogShown()
	 */
	@Override
	public final void onDialogShown(ConfirmDialog confirmDialog)
	{
		super.onDialogShown(confirmDialog);
		switch (confirmDialog.getDialogType())
		{
			case SharedPlanOptInToJoinDialog:
			case AlreadyPartOfAPlanDialog:
				optInConfirmed = false;
				break;
			default:
				break;
		}
	}

	/*
	 * @see com.velnovel.android.da.client.common.activity.SetupActivity#onDialogConfirmed()
	 */
	@Override
	public final void onDialogConfirmed(ConfirmDialog confirmDialog)
	{
		super.onDialogConfirmed(confirmDialog);
		switch (confirmDialog.getDialogType())
		{
			case SharedPlanOptInToJoinDialog:
				optInConfirmed = true;

				// Enable reporting
				syncSetReportingEnabled(true);

				// Submit the pre-set pin
				submitPreSetPin();
				break;
			case AlreadyPartOfAPlanDialog:
				optInConfirmed = true;
				requestPending = true;
				leavingPlan = true;
				// The join with the pre-set pin resumes in the SendGroupLeaveRequest response,
				// because leavingPlan is set.
				asyncSendGroupLeaveRequest(getGuid());
				break;
			default:
				break;
		}
	}

	/**
	 * Completes the join shared plan flow
	 * 
	 * @param sendStatsReport passed on to the setup completion
	 */
	private void showJoinFragment(boolean sendStatsReport)
	{
		beforeSetupFinished();

		finishSetup(sendStatsReport);

		onSetupFinished();
	}

	/**
	 * Returns the shared plan plan config, or null if no shared plan is active
	 */
	private SharedPlanPlanConfig getSharedPlanConfig()
	{
		// The shared plan config is always the Mobile one.
		return syncGetIsSharedPlanActive() ? syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile)
				: null;
	}

	/**
	 * Submits the pre-set pin as if it had been entered
	 */
	private void submitPreSetPin()
	{
		onPinEntered(preSetPin);
	}
}

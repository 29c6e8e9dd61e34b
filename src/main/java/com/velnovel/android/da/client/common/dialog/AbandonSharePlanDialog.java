package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Asks before the device leaves its shared plan. Cancel on the left; the right button leaves.
 */
public final class AbandonSharePlanDialog extends ConfirmDialog
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.SharePlan_Button_LeaveSharedPlan));
		setDescription(String.format("%s %s",
				resources.getString(R.string.Notification_SharePlanConfigurationLeaveGroupConfirmation),
				resources.getString(R.string.AreYouSureContinue)));
		setLeftButton(resources.getString(R.string.Cancel));
		setRightButton(resources.getString(R.string.SharePlan_Button_LeaveSharedPlan));
		return dialog;
	}
}

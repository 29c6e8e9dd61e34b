package com.velnovel.android.da.client.common.dialog;

import com.velnovel.android.da.R;

public final class SharedPlanLeaveToOptOutDialog extends ArgumentDialog
{

	@Override
	public void configureDialog()
	{
		super.configureDialog();

		initializeLayout();

		setTitle(getResources().getString(R.string.SharePlan_Notification_LeaveToOptOut_Title));
		setSubtitle((CharSequence) null);
		setMessage(getResources().getString(R.string.SharePlan_Notification_LeaveToOptOut_Message));
		// A single neutral OK button, with no left or right buttons and no subtitle.
		setNeutralButton(getResources().getString(R.string.OK), true);
	}

}

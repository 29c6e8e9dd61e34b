package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Shown when a device joined the shared plan. The left button leads to the data allocation, the
 * right one closes the dialog.
 */
public final class NewSharedPlanDeviceDialog extends ConfirmDialog
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Title_SharePlanConfig));
		setDescription(String.format(resources.getString(R.string.MyPlans_Devices_Connected),
				resources.getString(R.string.PlanConfigScreen_Shared_Member)));
		setLeftButton(resources.getString(R.string.OK));
		setRightButton(resources.getString(R.string.Notification_ThemeLater));
		return dialog;
	}
}

package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SharedPlanNoLongerInGroupDialog extends ConfirmDialog
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(getString(R.string.SharedPlan_DeviceRemovedAlert_Title));
		setDescription(getString(R.string.SharedPlan_DeviceRemovedAlert_Body));
		// The left button answers Yes and the right answers No.
		setLeftButton(getString(R.string.Yes_CAPS));
		setRightButton(getString(R.string.No_CAPS));
		return dialog;
	}
}

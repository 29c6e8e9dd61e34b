package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SharedPlanRemoveMemberConfirmationDialog extends ConfirmDialog
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Bundle args = getArguments();
		// The caller must put "device_to_delete" in the arguments; that value fills the warning's
		// format placeholder.
		String deviceToDelete = args.getString("device_to_delete");
		setTitle(getString(R.string.Warning));
		setDescription(String.format(
				getString(R.string.PlanConfigScreen_Shared_RemoveWarningText), deviceToDelete));
		setLeftButton(getString(R.string.Cancel));
		setRightButton(getString(R.string.Remove));
		return dialog;
	}
}

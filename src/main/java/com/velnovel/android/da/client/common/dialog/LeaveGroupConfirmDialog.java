/*
 * Asks the user to confirm leaving a shared-plan group, with Back on the left and Continue on the
 * right; no title is set.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class LeaveGroupConfirmDialog extends ConfirmDialog {

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setDescription(resources.getString(R.string.Notification_SharePlanConfigurationLeaveGroupConfirmation));
		setLeftButton(resources.getString(R.string.Back));
		setRightButton(resources.getString(R.string.Continue));
		return dialog;
	}

}

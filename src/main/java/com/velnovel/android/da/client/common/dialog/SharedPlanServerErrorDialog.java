/*
 * Shows a shared-plan server error in an ArgumentDialog whose only button is a dismissing OK.
 * newInstance stores the row type, request type and response in the arguments, and onCreateDialog
 * shows the row type as the message.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;

public final class SharedPlanServerErrorDialog extends ArgumentDialog {

	public static final SharedPlanServerErrorDialog newInstance(final String rowType, final SharedPlanRequestTypeEnum requestType,
			final SharedPlanResponse response) {
		SharedPlanServerErrorDialog fragment = (SharedPlanServerErrorDialog) BaseDialogFragment.createWithOrientation(
				DialogType.SharedPlanServerErrorDialog, 1, null);
		Bundle args = fragment.getArguments();
		args.putString("ARG_ROW_TYPE", rowType);
		args.putParcelable("ARG_REQUEST_TYPE", requestType);
		args.putParcelable("ARG_RESPONSE", response);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// Assigns the inherited dialog field rather than a local, so the parent class holds the
		// same instance.
		dialog = super.onCreateDialog(savedInstanceState);

		String planMode = getArgumentsBundle().getString("ARG_ROW_TYPE");
		this.setMessage(planMode);

		return dialog;
	}

	@Override
	public final void setupViews() {
		super.setupViews();

		// Clearing the buttons and nulling the negative and positive ones removes whatever the
		// parent set up, so the OK added next is the only button.
		clearButtons();
		setNegativeButton(null);
		setPositiveButton(null);

		// OK button that dismisses the dialog
		setDismissButton(this.getResources().getString(R.string.OK), true);
	}
}

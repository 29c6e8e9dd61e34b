/*
 * Shows a title and body in an ArgumentDialog with one OK button that dismisses it; newInstance
 * stores the title under ARG_ROW_TYPE, and the body is read from ARG_BODY.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SimpleDialog extends ArgumentDialog {

	public static final SimpleDialog newInstance(final String rowType) {
		SimpleDialog fragment = (SimpleDialog) BaseDialogFragment.createWithOrientation(DialogType.Simple,
				1, null);
		Bundle args = fragment.getArguments();
		args.putString("ARG_ROW_TYPE", rowType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);

		// The row-type argument is used as the dialog title.
		String planName = getArgumentsBundle().getString("ARG_ROW_TYPE");
		String body = getArgumentsBundle().getString("ARG_BODY");

		this.setTitle(planName);
		this.setMessage(body);

		return dialog;
	}

	@Override
	protected final void setupViews() {
		super.setupViews();

		// Only the positive button is nulled here before the dismissing OK is added.
		clearButtons();
		setPositiveButton(null);

		// OK button that dismisses the dialog
		setDismissButton(this.getResources().getString(R.string.OK), true);
	}
}

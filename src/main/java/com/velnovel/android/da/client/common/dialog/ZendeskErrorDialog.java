/*
 * Shows the error text passed to newInstance as the dialog description, with only a right-hand OK
 * button.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class ZendeskErrorDialog extends ConfirmDialog {
	public static final ZendeskErrorDialog newInstance(final String errorMessage) {
		ZendeskErrorDialog fragment = (ZendeskErrorDialog) BaseDialogFragment.createWithOrientation(DialogType.ZendeskErrorDialog,
				1, null);
		Bundle args = fragment.getArguments();
		args.putString("error_message", errorMessage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Defaults to empty, so a dialog created without the argument shows an empty description
		// instead of failing.
		String message = "";
		if (getArguments() != null) {
			if (getArguments().containsKey("error_message")) {
				message = getArguments().getString("error_message");
			}
		}
		setDescription(message);
		setRightButton(resources.getString(R.string.OK));
		return dialog;
	}

}

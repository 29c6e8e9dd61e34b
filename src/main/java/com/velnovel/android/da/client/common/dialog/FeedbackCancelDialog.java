/*
 * Asks the user to confirm cancelling a feedback request, with a message made of two strings
 * joined by a space and No/Yes buttons whose labels are recased from all-caps resources.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class FeedbackCancelDialog extends ConfirmDialog {
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(getString(R.string.Title_Feedback));
		setDescription(String.format("%s %s", getString(R.string.Feedback_RequestCancelled_Message), getString(R.string.AreYouSureContinue)));
		setLeftButton(getCapitalizedString(R.string.No_CAPS));
		setRightButton(getCapitalizedString(R.string.Yes_CAPS));
		return dialog;
	}

	/**
	 * Uppercases the first character and lowercases the rest, so "YES" becomes "Yes"; an empty
	 * resource string would make substring(0, 1) throw.
	 */
	private String getCapitalizedString(int id) {
		String origString = getString(id);
		return origString.substring(0, 1).toUpperCase() + origString.substring(1).toLowerCase();
	}

}

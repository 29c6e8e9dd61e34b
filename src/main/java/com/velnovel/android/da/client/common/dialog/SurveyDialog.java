/*
 * Offers a survey using a title and message that the caller passes through the arguments, with a
 * confirm-survey button on the left and No thanks on the right.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SurveyDialog extends ConfirmDialog {

	public static SurveyDialog newInstance(String title, String message) {
		SurveyDialog dialog = (SurveyDialog) BaseDialogFragment.createWithOrientation(DialogType.ShowSurveyDialog, 1, null);
		Bundle args = dialog.getArguments();
		args.putString("survey_title", title);
		args.putString("survey_message", message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Both default to empty, so missing arguments give an empty message and leave the parent's
		// title in place.
		String message = "";
		String title = "";
		if (getArguments() != null) {
			if (getArguments().containsKey("survey_message")) {
				message = getArguments().getString("survey_message");
			}
			if (getArguments().containsKey("survey_title")) {
				title = getArguments().getString("survey_title");
			}

		}
		// An empty title skips setTitle; a title key stored with a null value would throw here,
		// because isEmpty is called on it.
		if (!title.isEmpty()) {
			setTitle(title);
		}
		setDescription(message);
		setLeftButton(resources.getString(R.string.AutoTriggeredNotification_Confirm_Survey));
		setRightButton(resources.getString(R.string.Survey_NoThanks));
		return dialog;
	}
}

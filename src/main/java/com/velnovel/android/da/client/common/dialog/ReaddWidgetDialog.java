/*
 * Asks the user to re-add the widget with a single OK button and records in a static flag whether
 * such a dialog is up.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class ReaddWidgetDialog extends ConfirmDialog {

	/**
	 * Static, so shared by all instances: set true when a dialog is created and cleared on
	 * dismissal, after the parent's onDismiss has run.
	 */
	private static boolean shown = false;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Popup_readdWidget_Title));
		setDescription(resources.getString(R.string.Popup_readdWidget_Body));
		setLeftButton(resources.getString(R.string.OK));
		shown = true;
		return dialog;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		shown = false;
	}

}

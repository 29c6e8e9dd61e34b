/*
 * Announces the shared-plan feature with a message built as "first. second" from two strings, a
 * Later button on the left and a go-to-plans button on the right.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SharePlanFeatureDialog extends ConfirmDialog {

	/**
	 * Shared by every instance: true from onCreateDialog until onDismiss, so it tracks the latest
	 * dialog rather than counting open ones.
	 */
	private static boolean shown = false;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Notification_SharePlanFeatureTitle));
		setDescription(String.format(
				"%s. %s",
				resources.getString(R.string.Notification_SharePlanFeatureMessage),
				resources.getString(R.string.WelcomeFlow_Caption_SharePlanBetaSharePlanDescription)));
		setLeftButton(resources.getString(R.string.Notification_ThemeLater));
		setRightButton(resources.getString(R.string.Notification_SharePlanButtonGoToPlans));
		shown = true;
		return dialog;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		shown = false;
	}

}

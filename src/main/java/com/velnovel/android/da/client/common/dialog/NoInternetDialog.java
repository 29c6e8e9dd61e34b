package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Tells the user that a request could not reach the server. A single OK button closes it.
 */
public final class NoInternetDialog extends ConfirmDialog
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Notification_Error_Oops));
		setDescription(resources.getString(R.string.Notification_Error_PleaseTryAgain));
		setLeftButton(resources.getString(R.string.OK));
		return dialog;
	}
}

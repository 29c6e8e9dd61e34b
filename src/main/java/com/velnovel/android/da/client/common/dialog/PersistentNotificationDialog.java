package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Asks before the persistent notification is turned off. The left button turns it off, the right
 * one keeps it.
 */
public final class PersistentNotificationDialog extends ConfirmDialog
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Settings_Toggle_PersistentNotification));
		setDescription(resources.getString(R.string.AreYouSureContinue));
		setLeftButton(resources.getString(R.string.Continue));
		setRightButton(resources.getString(R.string.Cancel));
		return dialog;
	}
}

package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Announces a new theme. Later on the left, OK on the right.
 */
public final class NewThemeDialog extends ConfirmDialog
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.New));
		setLeftButton(resources.getString(R.string.Notification_ThemeLater));
		setRightButton(resources.getString(R.string.OK));
		return dialog;
	}
}

package com.velnovel.android.da.client.common.dialog;

import com.velnovel.android.da.R;

public final class ResetZeroRatedAppsDialog extends ArgumentDialog
{

	@Override
	public void configureDialog()
	{
		super.configureDialog();

		initializeLayout();

		// A null title and subtitle leave only the warning message with Cancel and OK.
		setTitle((CharSequence) null);
		setSubtitle((CharSequence) null);
		setMessage(getResources().getString(R.string.Notification_ZeroRatedOffWarning));
		setLeftButton(getResources().getString(R.string.Cancel));
		setRightButton(getResources().getString(R.string.OK));
	}
}

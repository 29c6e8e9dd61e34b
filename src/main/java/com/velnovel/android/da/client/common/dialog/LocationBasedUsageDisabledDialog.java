/*
 * Labels the ConfirmDialog created by the superclass to report that location based usage is off,
 * with Enable and Cancel buttons.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class LocationBasedUsageDisabledDialog extends ConfirmDialog
{
	/* public methods */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		setTitle(this.resources.getString(R.string.Settings_Toggle_LocationBasedUsage));
		setDescription(this.resources.getString(R.string.Map_Message_LocationBasedUsageDisabled));
		setLeftButton(this.resources.getString(R.string.Enable));
		setRightButton(this.resources.getString(R.string.Cancel));

		return dialog;
	}
}

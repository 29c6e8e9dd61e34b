package com.velnovel.android.da.client.common.dialog;

import android.os.Bundle;

/**
 * Builds a plain message dialog: the given text with a single OK button (a Simple dialog without
 * a title).
 */
public final class MessageDialogHelper
{
	private MessageDialogHelper()
	{
	}

	public static ConfirmDialog newInstance(String message)
	{
		SimpleDialog dialog = (SimpleDialog) BaseDialogFragment.createWithOrientation(DialogType.Simple, 1, null);
		Bundle args = dialog.getArguments();
		// SimpleDialog shows ARG_BODY as its message.
		args.putString("ARG_BODY", message);
		dialog.setArguments(args);
		return dialog;
	}
}

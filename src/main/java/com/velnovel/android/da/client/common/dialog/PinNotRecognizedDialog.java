package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class PinNotRecognizedDialog extends ConfirmDialog {

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must come first: the setters below write into views that ConfirmDialog.onCreateDialog looks
		// up.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.OnBoarding_Shared_Pin_Caps));
		setDescription(resources.getString(R.string.OnBoarding_Shared_PinNotRecognized));
		setLeftButton(resources.getString(R.string.OK));
		return dialog;
	}

}

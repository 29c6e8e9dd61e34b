package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Asks whether to go on without setting a plan. Back on the left, Continue on the right.
 */
public final class OnBoardingNoPlanConfiguredDialog extends ConfirmDialog
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Widget_NoPlanSet));
		setDescription(resources.getString(R.string.AreYouSureContinue));
		setLeftButton(resources.getString(R.string.Back));
		setRightButton(resources.getString(R.string.Continue));
		return dialog;
	}
}

/*
 * A confirm dialog that asks the user to register for the Data Buffer service, with a force option
 * on the left and a back option on the right.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * The dialog asking the user to register for the Data Buffer service.
 */
public final class DataBufferPhoneVerificationDialog extends ConfirmDialog
{
	/** {@inheritDoc} */
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		setTitle(getString(R.string.DataBuffer_ForceRegistration_Title));
        setDescription(getString(R.string.DataBuffer_ForceRegistration_Body));
        
        setLeftButton(getString(R.string.DataBuffer_ForceRegistration_Force));
        setRightButton(getString(R.string.DataBuffer_ForceRegistration_Back));

        // Colours are read from resources after the buttons are labelled; this relies on
        // leftButton already existing once super.onCreateDialog has returned.
        int buttonTextColor 		= getResources().getColor(R.color.lt_white);
        int buttonBackgroundColor 	= getResources().getColor(R.color.lt_red);

		leftButton.setTextColor(buttonTextColor);
		leftButton.setBackgroundColor(buttonBackgroundColor);
		
		return dialog;
	}
}

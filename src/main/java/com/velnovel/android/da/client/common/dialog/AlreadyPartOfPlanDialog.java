/*
 * Shows a yes/no prompt whose message is a formatted string holding a shared plan pin. newInstance
 * stores the pin in the fragment's arguments, onCreateDialog reads it back through
 * getArgumentsBundle, and initViews sets the buttons.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;

import com.velnovel.android.da.R;

public final class  AlreadyPartOfPlanDialog extends TwoButtonDialog {

    /**
     * Creates the dialog for the given shared plan pin.
     */
    public static AlreadyPartOfPlanDialog newInstance(String pPin)
    {
    	// The cast holds only while createWithOrientation maps DialogType.AlreadyPartOfAPlanDialog
    	// to this class; changing that mapping makes this line throw ClassCastException.
    	AlreadyPartOfPlanDialog fragment = (AlreadyPartOfPlanDialog)BaseDialogFragment.createWithOrientation(
				DialogType.AlreadyPartOfAPlanDialog,
				1,
				null);

        Bundle bundle = fragment.getArguments();
        // The bundle already holds the dialog type and button orientation written by
        // createWithOrientation, so the pin is added next to them rather than replacing them.
        bundle.putString(ARG_SHARED_PLAN_PIN, pPin);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Argument key for the shared plan pin
     */
    public static final String ARG_SHARED_PLAN_PIN = "ARG_SHARED_PLAN_PIN";

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Stores super's result in the inherited dialog field, so the base class and any later
        // dismiss code use this same instance.
        dialog = super.onCreateDialog(savedInstanceState);

        String pin = getArgumentsBundle().getString(ARG_SHARED_PLAN_PIN);
        setHeader((CharSequence)null);
        // LinkMovementMethod makes links inside the message text respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // The format resource takes the pin as its argument; a null pin is printed as "null".
        setMessage(String.format(getResources().getString(R.string.AlreadyPartOfSharedPlanPin_Format), pin));

        return dialog;
    }

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

	@Override
	public final void initViews()
	{
		super.initViews();
		prepareViews();

        setSubHeader((CharSequence)null);
        setNegativeButton(getResources().getString(R.string.No_CAPS));
        setPositiveButton(getResources().getString(R.string.Yes_CAPS));
	}

}

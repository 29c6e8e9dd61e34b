/*
 * A two-button warning before a shared plan change, whose message lists the settings that will be
 * reset and ends with a confirmation question. newInstance stores two flags in the arguments;
 * onCreateDialog reads them through getArgumentsBundle to build the text, and initViews clears the
 * header and subheader and sets Cancel and OK.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SharedPlanWarningDialog extends TwoButtonDialog {
    
	/**
	 * Creates the dialog with the given reset warnings.
	 */
	public static SharedPlanWarningDialog newInstance(
			boolean hasZeroRatedResetWarning,
			boolean hasDailyAlarmsResetWarning)
	{
		SharedPlanWarningDialog dialog = (SharedPlanWarningDialog) BaseDialogFragment.createWithOrientation(
				DialogType.SharedPlanWarningDialog,
				1,
				null);

		Bundle bundle	= dialog.getArguments();
		bundle.putBoolean(ARG_HAS_ZERO_RATED_RESET_WARNING, hasZeroRatedResetWarning);
		bundle.putBoolean(ARG_HAS_DAILY_ALARMS_RESET_WARNING, hasDailyAlarmsResetWarning);
		dialog.setArguments(bundle);
		return dialog;
	}

	private static final String ARG_HAS_ZERO_RATED_RESET_WARNING = "ARG_HAS_ZERO_RATED_RESET_WARNING";
	private static final String ARG_HAS_DAILY_ALARMS_RESET_WARNING = "ARG_HAS_DAILY_ALARMS_RESET_WARNING";

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        dialog = super.onCreateDialog(savedInstanceState);

        // A flag that was never stored reads as false, so its warning is left out.
        boolean hasZeroRatingReset = getArgumentsBundle().getBoolean(ARG_HAS_ZERO_RATED_RESET_WARNING);
        boolean hasDailyAlarmReset = getArgumentsBundle().getBoolean(ARG_HAS_DAILY_ALARMS_RESET_WARNING);
        
        // Each enabled warning is followed by a blank line. With both flags true, the text is the
        // zero-rated reset notice, a blank line, the daily alarm notice, a blank line, then the
        // confirmation. With both false, only the confirmation is shown.
        String errorText = "";
        
        if (hasZeroRatingReset)
        {
        	errorText += getResources().getString(R.string.ChangePlanZeroAppsReset);
        	errorText += "\n\n";
        }
        
        if (hasDailyAlarmReset)
        {
        	errorText += getResources().getString(R.string.Notification_SharePlanDailyAlarmDisabled);
        	errorText += "\n\n";
        }
        errorText += getResources().getString(R.string.AreYouSureContinue);
        setMessage(errorText);

        return dialog;
    }

	@Override
	public final void initViews()
	{
		super.initViews();
		prepareViews();

        setHeader((CharSequence)null);
        setSubHeader((CharSequence)null);
        setNegativeButton(getResources().getString(R.string.Cancel));
        setPositiveButton(getResources().getString(R.string.OK));
	}
}

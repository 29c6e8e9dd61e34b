package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSetupType;

/**
 * Dialog asking the user to opt in to join a shared plan.
 */
public final class OptInDialog extends ArgumentDialog
{

	/**
	 * Holds Unknown until onCreateDialog reads the stored name back.
	 */
	public PlanSetupType sharedPlanType = PlanSetupType.Unknown;

	@Override
	public void configureDialog()
	{
		super.configureDialog();

		initializeLayout();

		setTitle(getResources().getString(R.string.SharePlan_Notification_OptInToJoin_Title));
		setSubtitle((CharSequence) null);
		setMessage(getResources().getString(R.string.SharePlan_Notification_OptInToJoin_Message));
		setLeftButton(getResources().getString(R.string.Cancel));
		setRightButton(getResources().getString(R.string.OK));
	}

	/**
	 * Creates a new instance of this dialog with the given arguments passed in.
	 * @param sharedPlanType The shared plan type
	 * @return a newly created dialog
	 */
	public static OptInDialog newInstance( PlanSetupType sharedPlanType ) {

			OptInDialog fragment = (OptInDialog) BaseDialogFragment.createWithOrientation( DialogType.SharedPlanOptInToJoinDialog, Configuration.ORIENTATION_PORTRAIT, null );
			Bundle args = fragment.getArguments();
			// Stored by constant name and restored with valueOf, so renaming a PlanSetupType
			// constant breaks restoring older arguments.
			args.putString( "SharedPlanType", sharedPlanType.name() );
			fragment.setArguments( args );

			return fragment;
		}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		Dialog dialog = super.onCreateDialog( savedInstanceState );
		Bundle savedInstance = (null != savedInstanceState && savedInstanceState.containsKey( "SharedPlanType" )) ? savedInstanceState : getArguments();
		// Saved state takes precedence when it contains "SharedPlanType"; a missing key yields
		// null, and valueOf then throws.
		sharedPlanType = PlanSetupType.valueOf( savedInstance.getString( "SharedPlanType" ) );
		return dialog;
	}
}

package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class SetPlanOptionalInfoDialog extends ConfirmDialog
{
	private boolean displayPlanMatcherMsg;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Bundle args;
		// After recreation the flag comes from saved state, otherwise from the arguments.
		if (savedInstanceState == null)
			args = getArguments();
		else
			args = savedInstanceState;
		displayPlanMatcherMsg = args.getBoolean("display_plan_matcher_msg");
		setTitle(getString(R.string.PlanConfigScreen_OptionalInfoDialog_Title));
		StringBuilder description = new StringBuilder();
		description.append(getString(R.string.PlanConfigScreen_OptionalInfoDialog_Body_DataUsed));
		// A missing key reads as false, so the plan-cost paragraph appears only when the flag is
		// set; a blank line separates it.
		if (displayPlanMatcherMsg)
		{
			description.append("\n\n");
			description.append(String.format(
					getString(R.string.PlanConfigScreen_OptionalInfoDialog_Body_PlanCost),
					getString(R.string.Title_PlanOverview)));
		}
		setDescription(description.toString());
		setLeftButton(getString(R.string.PlanConfigScreen_OptionalInfoDialog_Button));
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("display_plan_matcher_msg", displayPlanMatcherMsg);
	}
}

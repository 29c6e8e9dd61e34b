package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * Asked when a plan has no start date yet: the right button goes on with the plan as it is, the
 * left one goes back to the setup (which then gives the plan a default start date).
 */
public final class PlanStartDialog extends ConfirmDialog
{
	private static final String ARG_IS_FIRST_PLAN = "ARG_IS_FIRST_PLAN";

	public static ConfirmDialog newInstance(PlanModeTypeEnum planModeType, boolean isFirstPlan)
	{
		ConfirmDialog fragment = ConfirmDialog.newInstance(DialogType.OnBoardingNoStartDateConfigured, planModeType);
		Bundle args = fragment.getArguments();
		args.putBoolean(ARG_IS_FIRST_PLAN, isFirstPlan);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.PlanConfigScreen_Plan_Start));
		setDescription(resources.getString(R.string.AreYouSureContinue));
		setLeftButton(resources.getString(R.string.Back));
		setRightButton(resources.getString(R.string.Continue));
		return dialog;
	}
}

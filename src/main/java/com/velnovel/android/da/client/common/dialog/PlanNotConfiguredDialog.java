package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.SetPlanActivity;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * Tells the user that the plan of a mode is not set. The left button opens the plan setup for
 * that mode (roaming, otherwise mobile), the right one closes the dialog.
 */
public final class PlanNotConfiguredDialog extends ConfirmDialog
{
	public static PlanNotConfiguredDialog newInstance(PlanModeTypeEnum planModeType)
	{
		return (PlanNotConfiguredDialog) ConfirmDialog.newInstance(DialogType.PlanNotSetDialog, planModeType);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(resources.getString(R.string.Widget_NoPlanSet));
		if (getPlanModeType() == PlanModeTypeEnum.Roaming)
		{
			setLeftButton(resources.getString(R.string.Title_SetRoamingPlan));
		}
		else
		{
			setLeftButton(resources.getString(R.string.Title_SetMobilePlan));
		}
		setRightButton(resources.getString(R.string.Cancel));
		return dialog;
	}

	@Override
	protected final void onLeftButtonClicked()
	{
		// Setup type 2 sets a roaming plan, 1 a mobile plan.
		Intent intent = new Intent(getActivity(), SetPlanActivity.class);
		intent.putExtra("intent.setup.type", getPlanModeType() == PlanModeTypeEnum.Roaming ? 2 : 1);
		startActivity(intent);

		super.onLeftButtonClicked();
	}
}

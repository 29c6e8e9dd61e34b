package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.Carrier;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the carriers of the network the plan is set up for. Continue (right) goes on with the
 * plan setup, Cancel (left) stays.
 */
public final class CarrierPickerDialog extends ConfirmDialog
{
	private static final String ARG_CARRIERS = "carriers";

	/**
	 * The plan mode and the shared flag are read back by the host under "plan_mode_type" and
	 * "shared_plan".
	 */
	public static CarrierPickerDialog newInstance(List<Carrier> carriers, PlanModeTypeEnum planModeType, boolean sharedPlan)
	{
		CarrierPickerDialog fragment = (CarrierPickerDialog) ConfirmDialog.newInstance(DialogType.PingCarrierDialog, planModeType);
		Bundle args = fragment.getArguments();
		args.putParcelableArrayList(ARG_CARRIERS, new ArrayList<Carrier>(carriers));
		args.putParcelable("plan_mode_type", planModeType);
		args.putBoolean("shared_plan", sharedPlan);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		List<Carrier> carriers = getArguments().getParcelableArrayList(ARG_CARRIERS);
		StringBuilder names = new StringBuilder();
		for (Carrier carrier : carriers)
		{
			if (names.length() > 0)
			{
				names.append('\n');
			}
			names.append(carrier.getName());
		}

		setTitle(resources.getString(R.string.DataBuffer_PhoneVerification_SelectCarrier));
		setDescription(names.toString());
		setLeftButton(resources.getString(R.string.Cancel));
		setRightButton(resources.getString(R.string.Continue));
		return dialog;
	}
}

/*
 * A two-button confirmation with a single clear-plan alert as its header, no subheader or message,
 * and Cancel and OK buttons.
 */
package com.velnovel.android.da.client.common.dialog;

import com.velnovel.android.da.R;

public final class ClearPlanConfirmationDialog extends TwoButtonDialog
{
	@Override
	public final void initViews()
	{
		super.initViews();
		prepareViews();
		
		setHeader(getResources().getString(R.string.PlanConfigScreen_Message_ClearPlanAlert));
        setSubHeader((CharSequence)null);
        setMessage(null);
        setNegativeButton(getResources().getString(R.string.Cancel));
        setPositiveButton(getResources().getString(R.string.OK));
	}
}

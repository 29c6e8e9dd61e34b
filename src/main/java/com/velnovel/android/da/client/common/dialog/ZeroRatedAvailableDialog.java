/*
 * Announces the zero-rated data feature and picks its buttons from a boolean argument: Later and
 * go-to-plans when a zero-rated plan exists, otherwise a single OK.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class ZeroRatedAvailableDialog extends ConfirmDialog {
	public static final ZeroRatedAvailableDialog newInstance() {
		ZeroRatedAvailableDialog fragment = (ZeroRatedAvailableDialog) BaseDialogFragment.createWithOrientation(
				DialogType.ZeroRatingAvailableDialog, 1, null);

		Bundle args = fragment.getArguments();
		// newInstance always stores true, so dialogs it creates always take the two-button branch.
		args.putBoolean("ARG_HAS_ZERO_RATED_PLAN", true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setTitle(getResources().getString(R.string.Notification_ZeroRatedFeatureTitle));
		setDescription(getResources().getString(R.string.Notification_ZeroRatedFeatureMessage));

		// getBoolean yields false when the key is absent, which selects the single OK button.
		boolean hasZeroRatedPlan = getArguments().getBoolean("ARG_HAS_ZERO_RATED_PLAN");

		if (hasZeroRatedPlan) {
			setLeftButton(resources.getString(R.string.Notification_ThemeLater));
			setRightButton(resources.getString(R.string.Notification_SharePlanButtonGoToPlans));
		} else {
			setLeftButton(resources.getString(R.string.OK));
		}

		return dialog;
	}

}

/*
 * Mobile plan setup screen that adds a monthly cost field and a new-plan notification switch to
 * the inherited plan configuration form. onViewCreated builds a number format for the host's
 * currency and sets up the inherited rows. It wires the cost field so each edit writes the parsed
 * value into planStateController.myPlanCost, then calls bindConfig. bindConfig fills the cost from
 * the host and takes the notification setting from a cached preference. Switch changes are written
 * back into planStateController.planMatcherNotification. setPlanType shows or hides both extra
 * rows.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.SimpleTextWatcher;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.util.CurrencySymbols;

import java.text.NumberFormat;
import java.util.Currency;

public final class MobilePlanSetupFragment extends AbstractPlanConfigFragment
{

	private boolean mNotifyEnabled;

	private SwitchCompat mNotifySwitch;

	private View mNotifyContainer;

	private String mCurrencySymbol;

	/**
	 * Grouping is turned off so a cost such as 1234.5 is written back without a grouping
	 * separator, which Float.parseFloat in the cost watcher could not read.
	 */
	private NumberFormat mNumberFormat;

	/**
	 * Created in onViewCreated, so bindConfig and setPlanType can only use it after that point.
	 */
	EditUnitRow costRow;

	/**
	 * @return The PlanSetupFragment needed to set an existing PlanConfig
	 */
	public static MobilePlanSetupFragment newInstance(PlanConfig planConfig)
	{
		MobilePlanSetupFragment fragment = new MobilePlanSetupFragment();
		fragment.setArguments(createArguments(planConfig));
		return fragment;
	}

	@Override
	final int getLayoutId()
	{
		return R.layout.fragment_plan_setup_mobile;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		PlanConfig planConfig = getPlanConfig();

		Currency currency = setupHost.getCurrency();
		mNumberFormat = NumberFormat.getNumberInstance();
		mNumberFormat.setCurrency(currency);
		mNumberFormat.setGroupingUsed(false);
		mCurrencySymbol = CurrencySymbols.getSymbol(currency);

		initPlanTypeSpinner();
		initBillingCycleSpinner();
		setupCycleStartRow();
		setupDataLimitRow();
		setupUsedThisCycleRow();
		setupOptionalInfoRow();
		initUsageViews();

		costRow = new EditUnitRow(R.id.row_current_monthly_cost,
				R.string.PlanConfigScreen_Current_Monthly_Cost);
		costRow.editText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s)
			{

				// An empty field is parsed as "0", so clearing the field sets myPlanCost to 0
				// instead of leaving the old value.
				String toParse = costRow.editText.getText().toString().isEmpty() ? "0"
						: costRow.editText.getText().toString();

				float entry = 0.0f;
				try
				{
					entry = Float.parseFloat(toParse);
				}
				catch (NumberFormatException e)
				{
					// Text that is not a number, such as a lone ".", leaves myPlanCost at its
					// previous value.
					return;
				}
				planStateController.myPlanCost = entry;
			}
		});
		costRow.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ViewHelper.hideKeyboardOnDone(costRow.editText);
		ViewHelper.setDecimalFilter(costRow.editText, 4);
		costRow.unitText.setText(mCurrencySymbol);

		mNotifyContainer = rootView.findViewById(R.id.notify_new_plan_container);
		mNotifySwitch = (SwitchCompat) rootView.findViewById(R.id.switch_notify_on_new_plan);
		// The fragment itself is the listener, and onCheckedChanged sends this switch's id to
		// setVoiceUnlimited.
		mNotifySwitch.setOnCheckedChangeListener(this);

		changed = true;
		bindConfig(planConfig);
	}

	@Override
	protected final void bindConfig(PlanConfig config)
	{
		super.bindConfig(config);
		float cost = setupHost.getMyPlanCost();
		// A cost of 0 or less shows as an empty field rather than "0".
		costRow.editText.setText(cost > 0 ? mNumberFormat.format(cost) : "");

		// The stored preference is read once and cached while the plan recommender is available
		boolean notifyEnabled;
		if (!planStateController.planRecommenderAvailable)
		{
			// Dropping the cache makes the preference be read again if the plan recommender later
			// becomes available.
			planStateController.planMatcherNotification = null;
			notifyEnabled = false;
		}
		else
		{
			if (planStateController.planMatcherNotification == null)
			{
				// The stored string goes through Boolean.parseBoolean, so any value other than
				// "true" (in any case) counts as disabled, and "true" is passed as the fallback
				// value.
				planStateController.planMatcherNotification = Boolean.parseBoolean(planStateController
						.getSyncController().syncFetchPreference("plan_matcher_notification_enabled", "true"));
			}
			notifyEnabled = planStateController.planMatcherNotification;
		}
		// Passing false only sets the switch. The controller cache is not written here.
		setVoiceUnlimited(notifyEnabled, false);
	}

	/**
	 * Records the notification state, then either sets the switch (updateController false) or
	 * writes planMatcherNotification (updateController true), never both. setChecked notifies the
	 * checked-change listener when the state actually changes, so the controller can still be
	 * written through onCheckedChanged.
	 */
	private void setVoiceUnlimited(boolean enabled, boolean updateController)
	{
		mNotifyEnabled = enabled;

		if (!updateController)
		{
			mNotifySwitch.setChecked(mNotifyEnabled);
		}

		if (updateController)
		{
			planStateController.planMatcherNotification = mNotifyEnabled;
		}
	}

	@Override
	protected final void setPlanType(int position, boolean animate)
	{
		super.setPlanType(position, animate);
		// Cost and notify rows appear only for plan type position 0 with the plan recommender
		// available.
		boolean showCost = position == 0;
		showCost = showCost && planStateController.planRecommenderAvailable;

		setViewVisibleAnimated(costRow.container, showCost, animate);
		setViewVisibleAnimated(mNotifyContainer, showCost, animate);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		boolean handled = true;

		switch (buttonView.getId())
		{
		case R.id.switch_notify_on_new_plan:
			setVoiceUnlimited(isChecked, true);
			break;
		// Any other button id falls through to the superclass handler.
		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			super.onCheckedChanged(buttonView, isChecked);
		}
	}
}

/*
 * Shows a three-slot usage summary (today's usage, daily budget or cycle usage, and forecast) for
 * whichever of data, voice or text is selected in a radio group. Each change of selection runs the
 * three update methods. They pull numbers from totalsCallbacks and format them through
 * setUsageText into paired value and unit text views. Voice and text are first checked against
 * cached read-SMS and read-call-log permission states; if one is missing, a warning panel is shown
 * instead, and tapping it opens this app's system settings page. onResume re-reads the permissions
 * and re-selects the current button so the listener redraws everything.
 */
package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.UsageTotalsCallbacks;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.BinaryUnitType;

public final class SummaryStatsFragment extends Fragment {

	ViewGroup forecastUsageContainer;
	private TextView forecastUsage;
	private TextView forecastUsageUnits;

	private TextView todaysUsage;
	private TextView todaysUsageUnits;

	ViewGroup dailyBudgetContainer;
	private TextView dailyBudget;
	private TextView dailyBudgetUnits;
	private TextView dailyBudgetDescription;
	private TextView dailyBudgetInfinite;
	/**
	 * Set true only by setInfiniteBudget and never reset in this class; while true, the data
	 * budget slot shows the infinite label instead of a number.
	 */
	private boolean infiniteBudget;

	static Context appContext;
	private RadioGroup usageStatsGroup;
	/**
	 * Permission results are cached here, read in onCreate and again in onResume, so a grant made
	 * in system settings takes effect when the user comes back.
	 */
	private boolean voicePermission;
	private boolean textPermission;

	private LinearLayout usageContainer1;
	private LinearLayout usageContainer2;
	private LinearLayout usageContainer3;

	private TextView noPermissionWarning;
	private RelativeLayout noPermissionContainer;

	/**
	 * Every figure shown comes from these callbacks, so this must be non-null before any selection
	 * change reaches the update methods.
	 */
	UsageTotalsCallbacks totalsCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		textPermission = hasSmsPermission();
		voicePermission = hasCallLogPermission();

	}

	@Override
	public void onResume() {
		super.onResume();
		textPermission = hasSmsPermission();
		voicePermission = hasCallLogPermission();

		// Clearing and then re-checking the same id fires the checked-change listener twice. The
		// first call gets -1, which runs the update methods' default branches. The second gets the
		// real id, which redraws the figures or the warning using the permissions just read.
		int id = usageStatsGroup.getCheckedRadioButtonId();
		usageStatsGroup.clearCheck();
		usageStatsGroup.check(id);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.summary_usage_stats, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		noPermissionContainer = (RelativeLayout) view.findViewById(R.id.no_permission_container);
		noPermissionWarning = (TextView) view.findViewById(R.id.noPermissionWarning);

		noPermissionContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// A package: URI makes the details screen open on this app's own entry; the
				// resolveActivity check skips the launch when no activity handles that action.
				Uri uri = Uri.parse("package:" + appContext.getPackageName());
				intent.setData(uri);
				if (intent.resolveActivity(appContext.getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});

		forecastUsageContainer = (ViewGroup) view.findViewById(R.id.forecastUsageContainer);
		forecastUsage = (TextView) view.findViewById(R.id.forecastUsage);
		forecastUsageUnits = (TextView) view.findViewById(R.id.forecastUsageUnits);

		todaysUsage = (TextView) view.findViewById(R.id.todaysUsage);
		todaysUsageUnits = (TextView) view.findViewById(R.id.todaysUsageUnits);

		dailyBudgetContainer = (ViewGroup) view.findViewById(R.id.dailyBudgetContainer);
		dailyBudget = (TextView) view.findViewById(R.id.dailyBudget);
		dailyBudgetUnits = (TextView) view.findViewById(R.id.dailyBudgetUnits);
		dailyBudgetDescription = (TextView) view.findViewById(R.id.dailyBudgetDescription);
		dailyBudgetInfinite = (TextView) view.findViewById(R.id.dailyBudgetInfinite);

		// set up radiogroup
		usageStatsGroup = (RadioGroup) view.findViewById(R.id.usage_stats_group);
		usageStatsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Only voice and text are gated by permissions; selecting data never shows the
				// warning.
				if ((!voicePermission && checkedId == R.id.btn_voice) || (!textPermission && checkedId == R.id.btn_text)) {

					// missing permissions
					noPermissionContainer.setVisibility(View.VISIBLE);

					// tell about voice
					if (usageStatsGroup.getCheckedRadioButtonId() == R.id.btn_voice) {
						// The wording follows the group's current checked id: voice gets the voice
						// title, and any other id gets the singular form of the text plural.
						noPermissionWarning.setText(String.format(getString(R.string.Summary_Usage_Missing_Permissions),
								getString(R.string.Summary_Usage_Voice_Title_Lower)));
					}
					// tell about messages
					else {
						noPermissionWarning.setText(String.format(getString(R.string.Summary_Usage_Missing_Permissions),
								getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, 1)));
					}

				} else {

					// With permissions in place, the warning is hidden and all three slots slide
					// in again before they are refilled for the new category.
					noPermissionContainer.setVisibility(View.GONE);

					animateContainers();
					updateTodaysUsage();
					updateDailyBudget();
					updateForecast();

				}
			}

		});

		usageContainer1 = (LinearLayout) view.findViewById(R.id.usageContainer1);
		usageContainer2 = (LinearLayout) view.findViewById(R.id.usageContainer2);
		usageContainer3 = (LinearLayout) view.findViewById(R.id.usageContainer3);

		animateContainers();

	}


	/**
	 * Maps the checked button to a category and shows today's total; with nothing checked it shows
	 * 0 formatted as data.
	 */
	protected void updateTodaysUsage() {
		long value;
		switch (usageStatsGroup.getCheckedRadioButtonId()) {
			case R.id.btn_data: {
				value = totalsCallbacks.getTodaysUsage(UsageCategoryEnum.Data);
				setUsageText(value, todaysUsage, todaysUsageUnits, UsageCategoryEnum.Data);
				break;
			}
			case R.id.btn_voice: {
				value = totalsCallbacks.getTodaysUsage(UsageCategoryEnum.Voice);
				setUsageText(value, todaysUsage, todaysUsageUnits, UsageCategoryEnum.Voice);
				break;
			}
			case R.id.btn_text: {
				value = totalsCallbacks.getTodaysUsage(UsageCategoryEnum.Message);
				setUsageText(value, todaysUsage, todaysUsageUnits, UsageCategoryEnum.Message);
				break;
			}
			default: {
				setUsageText(0L, todaysUsage, todaysUsageUnits, UsageCategoryEnum.Data);
				break;
			}
		}
	}

	/**
	 * Voice and text return early and show cycle usage under a "used this cycle" label, so
	 * infiniteBudget never affects them. Data uses getDailyBudget as the budget. -100 marks
	 * "nothing checked".
	 */
	protected void updateDailyBudget() {

		long budget, remainingBudget;

		switch (usageStatsGroup.getCheckedRadioButtonId()) {

			// Only data continues past the switch; voice and text fill the slot with cycle usage
			// and return.
			case R.id.btn_data: budget = totalsCallbacks.getDailyBudget(UsageCategoryEnum.Data); break;
			case R.id.btn_voice: showUsedThisCycle(totalsCallbacks.getCycleUsage(UsageCategoryEnum.Voice), UsageCategoryEnum.Voice); return;
			case R.id.btn_text: showUsedThisCycle(totalsCallbacks.getCycleUsage(UsageCategoryEnum.Message), UsageCategoryEnum.Message); return;
			default:
				// With nothing checked, the slot is first drawn as data usage of -100. The budget
				// == -100 branch below then replaces the number with a dash and hides the units.
				dailyBudgetDescription.setText(getString(R.string.Summary_Usage_UsedThisCycle_Lowercase));
				setUsageText(-100L, dailyBudget, dailyBudgetUnits, UsageCategoryEnum.Data);
				budget = -100L;
				break;

		}

		// Example: a budget of 1,000 bytes with 1,200 used today gives -200, which selects the
		// exceeded label and is later shown as 200 through Math.abs; with 800 used it gives 200
		// and the remaining label.
		remainingBudget = budget - totalsCallbacks.getTodaysUsage(UsageCategoryEnum.Data);

		// is unlimited?
		if (infiniteBudget) {
			// Infinite takes priority over every other state, even when nothing is checked, and
			// the final block is then skipped, so no number is written.
			dailyBudget.setVisibility(View.GONE);
			dailyBudgetUnits.setVisibility(View.GONE);
			dailyBudgetInfinite.setVisibility(View.VISIBLE);
			dailyBudgetDescription.setText(getString(R.string.Summary_Usage_Daily_Budget));

		}
		// exceeded budget?
		else if (remainingBudget < 0 && budget != -100) {
			dailyBudget.setVisibility(View.VISIBLE);
			dailyBudgetUnits.setVisibility(View.VISIBLE);
			dailyBudgetInfinite.setVisibility(View.GONE);
			dailyBudgetDescription.setText(R.string.Summary_BudgetExceeded_Lowercase);

		}
		// no limit applies
		else if (budget == -100) {
			dailyBudget.setText("-");
			dailyBudgetUnits.setVisibility(View.GONE);
			dailyBudget.setVisibility(View.VISIBLE);
			dailyBudgetInfinite.setVisibility(View.GONE);
			dailyBudgetDescription.setText(getString(R.string.Summary_Usage_Daily_Budget));
		}
		// remaining budget
		else {
			dailyBudget.setVisibility(View.VISIBLE);
			dailyBudgetUnits.setVisibility(View.VISIBLE);
			dailyBudgetInfinite.setVisibility(View.GONE);
			dailyBudgetDescription.setText(R.string.Summary_BudgetRemaining_Lowercase);
		}

		// set usage as budget
		if (budget != -100 && !infiniteBudget) {
			// This runs after the label is chosen, for both the exceeded and remaining cases. It
			// re-shows the number views and writes the absolute remaining amount, so an overrun
			// appears as a positive figure under the exceeded label.
			dailyBudget.setVisibility(View.VISIBLE);
			dailyBudgetUnits.setVisibility(View.VISIBLE);
			setUsageText(Math.abs(remainingBudget), dailyBudget, dailyBudgetUnits, UsageCategoryEnum.Data);
		}
	}

	/**
	 * Visibility of the number pair is reset because a previous data selection may have hidden it
	 * for the infinite or dash states; the cycle total then goes under the used-this-cycle label.
	 */
	private void showUsedThisCycle(long usedThisCycle, UsageCategoryEnum usageCategoryEnum) {
		dailyBudget.setVisibility(View.VISIBLE);
		dailyBudgetUnits.setVisibility(View.VISIBLE);
		dailyBudgetInfinite.setVisibility(View.GONE);
		dailyBudgetDescription.setText(getString(R.string.Summary_Usage_UsedThisCycle_Lowercase));
		setUsageText(usedThisCycle, dailyBudget, dailyBudgetUnits, usageCategoryEnum);
	}


	/**
	 * Same mapping as updateTodaysUsage, but reading forecast totals; with nothing checked it
	 * shows 0 as data.
	 */
	protected void updateForecast() {
		long value;
		switch (usageStatsGroup.getCheckedRadioButtonId()) {
			case R.id.btn_data: {
				value = totalsCallbacks.getForecastUsage(UsageCategoryEnum.Data);
				setUsageText(value, forecastUsage, forecastUsageUnits, UsageCategoryEnum.Data);
				break;
			}
			case R.id.btn_voice: {
				value = totalsCallbacks.getForecastUsage(UsageCategoryEnum.Voice);
				setUsageText(value, forecastUsage, forecastUsageUnits, UsageCategoryEnum.Voice);
				break;
			}
			case R.id.btn_text: {
				value = totalsCallbacks.getForecastUsage(UsageCategoryEnum.Message);
				setUsageText(value, forecastUsage, forecastUsageUnits, UsageCategoryEnum.Message);
				break;
			}
			default: {
				setUsageText(0L, forecastUsage, forecastUsageUnits, UsageCategoryEnum.Data);
				break;
			}
		}
	}

	/**
	 * Redraws at once only when data is selected, since the flag affects only the data budget;
	 * other categories pick it up on the next switch to data.
	 */
	protected void setInfiniteBudget() {
		infiniteBudget = true;
		if (usageStatsGroup.getCheckedRadioButtonId() == R.id.btn_data) {
			updateTodaysUsage();
			updateDailyBudget();
		}
	}

	private void setUsageText(long value, TextView data, TextView units, UsageCategoryEnum category) {

		switch (category) {
			case Data: {
				// The formatBytes output is split on spaces: the first piece becomes the number
				// and the second the unit. The formatted string must therefore contain a space,
				// and anything after a second space is dropped.
				String[] text = BinaryUnitType.formatBytes(this.getActivity(), value).split(" ");
				data.setText(text[0]);
				units.setText(text[1]);
				break;
			}
			case Voice: {
				data.setText(String.valueOf(value));
				// The count is cast to int only to choose the plural form; the full long value is
				// still what gets displayed.
				units.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity, (int) value));
				break;
			}
			case Message:
			case Mms:
			case Sms: {
				data.setText(String.valueOf(value));
				units.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, (int) value));
				break;
			}
			default: {
				new StringBuilder("Unexpected category: ").append(category.name());
				break;
			}
		}
	}

	private void animateContainers() {
		// One Animation instance is shared by all three containers, so they slide in together.
		Animation animSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_usage_stats);
		usageContainer1.startAnimation(animSlideIn);
		usageContainer2.startAnimation(animSlideIn);
		usageContainer3.startAnimation(animSlideIn);
	}

	private static boolean hasSmsPermission() {
		// Below Android M this returns true without checking; from M on, the read-SMS app-op must
		// be in the granted mode.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppOpsUtil.getAppOpStates(appContext).getOpState(AppOpEnum.ReadSms) == AppOperationStates.Mode.Granted;
	}

	private static boolean hasCallLogPermission() {
		// Same rule as hasSmsPermission, applied to the read-call-log app-op.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppOpsUtil.getAppOpStates(appContext).getOpState(AppOpEnum.ReadCallLog) == AppOperationStates.Mode.Granted;
	}
}

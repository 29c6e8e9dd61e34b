package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.IndexedToggleCallbacks;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Lets the user pick a start or end time in half-hour slots. The listener is told the choice in
 * seconds.
 */
public final class ZeroRatedTimePickerDialog extends android.support.v4.app.DialogFragment {

	// How many seconds each slot represents. 1800 = 30 minutes
	private final int slotSeconds = 1800;

	/**
	 * Set by the caller. When it is null, a pick just closes the dialog.
	 */
	public IndexedToggleCallbacks listener;
	private IcomoonIcon toggleIcon;
	private NumberPicker numberPicker;
	private TextView dayText;
	private CustomTypeFaceButton confirmButton;
	private Dialog dialog;

	private String[] displayedTimes;
	private String hourText;

	public static ZeroRatedTimePickerDialog newInstance(final ZeroRatedTimeSlot timeSlot, final boolean selectDuration,
			final String bodyText, final String confirmButtonText, final String hourText) {
		ZeroRatedTimePickerDialog result = new ZeroRatedTimePickerDialog();
		Bundle args = new Bundle();
		args.putParcelable("KeytimeSlot", timeSlot);
		args.putBoolean("KeySelectDuration", selectDuration);
		args.putString("KeyBodyText", bodyText);
		args.putString("KeyButtonText", confirmButtonText);
		args.putString("KeyHourText", hourText);
		result.setArguments(args);
		return result;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_picker);

		// Get a theme color attr
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.color_primary_2, typedValue, true);

		// Setup the picker itself
		numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		numberPicker.setTextColor(typedValue.data);
		// Keeps the picker's child views from taking focus.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// populateSlots sets the real bounds.
		numberPicker.setMinValue(0);

		dayText = (TextView) dialog.findViewById(R.id.day_text);

		// Fetch the passed in argument values
		Bundle args = getArguments();
		hourText = args.getString("KeyHourText");
		final boolean selectDuration = args.getBoolean("KeySelectDuration");
		final ZeroRatedTimeSlot timeSlot = (ZeroRatedTimeSlot) args.getParcelable("KeytimeSlot");
		populateSlots(timeSlot, selectDuration);

		// Set up the icomoon toggle button
		toggleIcon = (IcomoonIcon) dialog.findViewById(R.id.button_toggle);

		// Set up the set button
		confirmButton = (CustomTypeFaceButton) dialog.findViewById(R.id.button_set);
		confirmButton.setText(getString(R.string.ZeroRatedTime_Dialog_SetTime));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View arg0) {
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.icomoon_scale);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public final void onAnimationStart(Animation animation) {

					}

					@Override
					public final void onAnimationRepeat(Animation animation) {

					}

					@Override
					public final void onAnimationEnd(Animation animation) {
						if (listener != null) {
							if (selectDuration) {
								// In duration mode this reports the length from the start time.
								// For example, slot 20 with a start of 32400 gives 36000 - 32400 =
								// 3600.
								listener.setPickedTime((numberPicker.getValue() * slotSeconds) - timeSlot.getStartTime(), selectDuration);
							} else {
								// In start mode this reports seconds since midnight, so slot 18
								// gives 32400.
								listener.setPickedTime(numberPicker.getValue() * slotSeconds, selectDuration);
							}
						}
						dialog.dismiss();
					}
				});
				// The listener is called only when the icon animation ends. The dialog closes
				// after that.
				toggleIcon.startAnimation(animation);
			}
		});

		return dialog;
	}

	private void populateSlots(ZeroRatedTimeSlot timeSlot, boolean selectDuration) {
		// We've passed in the old timeslot
		int minimumSlot;
		int maximumSlot;
		int previousTimeSlot;

		// Slots count half hours from midnight, 0 to 47 for one day. In end mode the range is 48
		// slots starting one past the start, so values above 47 fall on the next day. For example,
		// start slot 18 gives 19 to 66.
		if (selectDuration) { // Setting the end time
			previousTimeSlot = toSlotIndex(timeSlot.getEndTime());
			// One slot ahead of the start time
			minimumSlot = toSlotIndex(timeSlot.getStartTime()) + 1;
			// A day's worth ahead of the start time
			maximumSlot = minimumSlot + 47;
		} else { // Setting the start time
			previousTimeSlot = toSlotIndex(timeSlot.getStartTime());
			minimumSlot = 0;
			maximumSlot = 47;
		}

		// One label per slot. Position 0 matches minimumSlot.
		displayedTimes = new String[maximumSlot - minimumSlot + 1];

		// Populate the timestamps we display with time strings in the locale/24/12 hr user prefers
		Date date = new Date(minimumSlot * slotSeconds * 1000);
		// This object gets the string rep
		SimpleDateFormat formatter = new SimpleDateFormat();
		// UTC formats the offset as the slot's wall time with no zone shift, so slot 19 shows
		// 09:30.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Depend on the user's time format
		if (DateFormat.is24HourFormat(getActivity())) {
			formatter.applyPattern("HH:mm");
		} else {
			// hh runs from 1 to 12, so noon shows as 12:00 PM.
			formatter.applyPattern("hh:mm a");
		}

		for (int i = 0; i <= maximumSlot - minimumSlot; i++) {
			String timestamp;
			if (selectDuration) {
				timestamp = "" + formatter.format(date);
			} else {
				timestamp = "" + formatter.format(date);
			}
			displayedTimes[i] = timestamp;

			// Add a half hour
			date.setTime(date.getTime() + slotSeconds * 1000);
		}

		// Picker values are slot indices, not array positions. The position is value -
		// minimumSlot.
		numberPicker.setMinValue(minimumSlot);
		numberPicker.setMaxValue(maximumSlot);

		// Set it to the old value
		if (previousTimeSlot >= minimumSlot && previousTimeSlot <= maximumSlot) {
			numberPicker.setValue(previousTimeSlot);
			if (selectDuration) {
				// We're choosing a time that's on the next day, lets tell the user
				if (previousTimeSlot > 47) {
					// Slots above 47 fall after midnight, so the next-day text is appended.
					dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime,
							displayedTimes[previousTimeSlot - minimumSlot])
							+ " " + getResources().getString(R.string.ZeroRatedTime_NextDay));
				} else {
					dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime,
							displayedTimes[previousTimeSlot - minimumSlot]));
				}
			} else {
				// In start mode minimumSlot is 0, so the slot index is also the array position.
				dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockStartTime,
						displayedTimes[previousTimeSlot]));
			}
		}

		// With no wrapping, the end range cannot roll around to slots before the start.
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setDisplayedValues(displayedTimes);
		// The listener uses this to map picker values to array positions.
		final int offset = minimumSlot;
		numberPicker.setOnValueChangedListener(new NumberPicker.g() {
			@Override
			public final void a(int newVal) {
				for (int i = 0; i < displayedTimes.length; i++) {
					// If we're selecting the duration, display the end time string
					if (selectDuration) {
						if (newVal - offset == i) {
							// We're crossing midnight, let's tell the user that
							if (newVal > 47) {
								// Next day
								dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime, displayedTimes[i])
										+ " " + getResources().getString(R.string.ZeroRatedTime_NextDay));
							} else {
								// Same day
								dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockEndTime, displayedTimes[i]));
							}
						}
					} else {
						// Compared directly, because in start mode the offset is 0.
						if (newVal == i) {
							dayText.setText(getResources().getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockStartTime, displayedTimes[i]));
						}
					}
				}
			}
		});
	}

	private static int toSlotIndex(int timestamp) {
		// Integer division truncates before Math.round, so 2699 seconds gives slot 1.
		return Math.round(timestamp / 1800); // 1800 is 30m in secs
	}
}

/*
 * Lets the user pick the start hour of a plan with a number picker and writes the chosen hour back
 * to the host activity. The picker starts at the hour of the plan's current start date. Each
 * change refreshes the hour text at once, while the plan date is written by a delayed task, so
 * quick scrolling produces one write. pendingUpdate and the lazily created Handler are shared
 * between the change listener and onPause, which cancels any queued write.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.PlanDateCallbacks;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;

import java.util.Calendar;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public final class SetHourFragment extends BaseFragment
{
	public static SetHourFragment newInstance()
	{
		SetHourFragment fragment = new SetHourFragment();

		return fragment;
	}

	PlanDateCallbacks delegate;

	/**
	 * True while a delayed write is queued; further picker changes then only refresh the text.
	 */
	boolean pendingUpdate;
	public NumberPicker valuePicker;
	private TextView endsAtText;
	private Handler handler;
	private List<String> hours = ViewHelper.getHourLabels();
	private LinearLayout updatedContainer;

	Handler getHandler()
	{
		// Created on first use and bound to the looper of the calling thread, here the thread
		// running the fragment's lifecycle and view callbacks.
		if (handler == null) handler = new Handler();
		return handler;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		delegate = (PlanDateCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.set_hour, container, false);

		updatedContainer = (LinearLayout) rootView.findViewById(R.id.updated_container);
		endsAtText = (TextView) rootView.findViewById(R.id.ends_at_text_view);
		valuePicker = (NumberPicker) rootView.findViewById(R.id.number_picker);

		// The updated indicator starts hidden and is hidden again on every picker change.
		setUpdatedVisible(false);

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Drops any queued write and clears the flag so the next change can queue a new one; a
		// change made less than 1200 ms before pausing is not written.
		getHandler().removeCallbacksAndMessages(null);
		pendingUpdate = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ViewHelper.setupHourPicker(getActivity(), valuePicker);
		valuePicker.setOnValueChangedListener(new NumberPicker.g()
		{
			@Override
			public void a(int value)
			{
				setUpdatedVisible(false);
				updateEndsAt();

				// Apply the picked hour once the picker has settled
				if (!pendingUpdate)
				{
					pendingUpdate = true;
					// The task reads the picker when it runs, not the value passed in, so the last
					// hour picked within the 1200 ms window is the one saved.
					getHandler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							java.util.Date startDate = delegate.getPlanConfig().getStartDate();
							int hour = valuePicker.getValue();
							// Passes the current start date and the picked hour to
							// ViewHelper.truncateToHour and saves the result as the plan date.
							delegate.setPlanDate(ViewHelper.truncateToHour(startDate, hour));
							
							pendingUpdate = false;
						}
					}, 1200);
				}
			}
		});
		
		Calendar calendar = Calendar.getInstance();
		java.util.Date startDate = delegate.getPlanConfig().getStartDate();
		calendar.setTime(startDate);		
		// HOUR_OF_DAY is the 24-hour value from 0 to 23, e.g. 14 for a 2 PM start.
		int hourDesired = calendar.get(Calendar.HOUR_OF_DAY);
		valuePicker.setValue(hourDesired);
		
		updateEndsAt();
	}

	void updateEndsAt()
	{
		Activity activity = getActivity();
		Typeface light = FontLoader.typefaceFor(activity, FontWeight.Light);
		Typeface semibold = FontLoader.typefaceFor(activity, FontWeight.SemiBold);
		int color = getThemeAttributeValue(R.attr.color_text_default);

		Resources resources = getResources();
		String format = resources.getString(R.string.Plan_At_Format);
		// The picker value is used directly as an index into the hour labels.
		String hourLabel = hours.get(valuePicker.getValue());
		Spannable spannable = ViewHelper.buildHighlightedText(format, hourLabel, color, color, light, semibold);

		endsAtText.setText(spannable);
	}

	public void setUpdatedVisible(boolean visible)
	{
		int state = visible ? View.VISIBLE : View.GONE;
		updatedContainer.setVisibility(state);
	}

}

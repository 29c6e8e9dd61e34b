/*
 * Lets the user choose whether Wi-Fi usage lines up with the calendar month or with the mobile
 * plan cycle, and reports each choice to the host activity. onAttach casts the activity to
 * RegionPlanCallbacks and fails at once if it does not implement it. onCreateView keeps the
 * inflater and root view, and onViewCreated then uses them to build a header row and two radio
 * rows at runtime, so the two must run in that order. Each row click passes the plan-cycle radio's
 * state to the host as the alignment flag.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.RegionPlanCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

public final class WifiAlignmentFragment extends BaseFragment
{
    // -----------------
    // Member Variables
    // -----------------

    // Views and helpers
    private View        rootView;
    private View        calendarRow;
    private View        planCycleRow;
    private View        titleRow;
    private Context     context;
    private Resources   resources;
    private LayoutInflater inflater;

    // Layouts
    private LinearLayout rootLayout;

    // Misc
	public boolean useCycleAlignment = false;
    /**
     * Set in onAttach; both row click handlers call it, so it must be set before any tap.
     */
    public RegionPlanCallbacks alignmentCallbacks;
    /**
     * Radios found inside the two rows; a row click checks its own radio and unchecks the other,
     * but only when its own was unchecked.
     */
    public AppCompatRadioButton radioCalendar, radioPlanCycle;

    // -----------------
    // Behavior Overrides
    // -----------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Saved so onViewCreated can hand it to RowViewFactory to build the rows.
        this.inflater = inflater;
        this.rootView = inflater.inflate(R.layout.wifi_alignment, container, false);
        return this.rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Obtain the system resources from the activity
        this.resources = getResources();
        // The activity is the Context the radio rows are created with.
        this.context = getActivity();

		// Bind layouts
        this.rootLayout = (LinearLayout) this.rootView.findViewById (R.id.root_layout);

        // Create the rows that will become interactive
        this.titleRow = RowViewFactory.createHeaderRow(getString(R.string.Title_WiFi) + " - "+ getString(R.string.WiFiAlignment_Choose) , this.inflater, this.rootLayout);
		// Both radio rows contain a radio with id R.id.radio, so each lookup runs on its own row
		// rather than on the root layout, to get the right button.
		this.calendarRow  = RowViewFactory.createRadioRow(this.context, R.string.WiFiAlignment_Calendar, this.inflater);
		this.radioCalendar = (AppCompatRadioButton)this.calendarRow.findViewById(R.id.radio);
		this.planCycleRow = RowViewFactory.createRadioRow(this.context, R.string.PlansAndAlarms_Caption_PlanCycle, this.inflater);
		this.radioPlanCycle = (AppCompatRadioButton)this.planCycleRow.findViewById(R.id.radio);

        // Tapping a row checks its radio button, unchecks the other one and reports the choice
        this.calendarRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (!radioCalendar.isChecked()) {
                    radioCalendar.setChecked(true);
                    radioPlanCycle.setChecked(false);
                }

                // Sends true when plan cycle is selected and false for calendar, on every tap,
                // even when the selection did not change.
                alignmentCallbacks.setWifiAlignedToMobilePlan(radioPlanCycle.isChecked());
            }
        });

        this.planCycleRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (!radioPlanCycle.isChecked()) {
                    radioPlanCycle.setChecked(true);
                    radioCalendar.setChecked(false);
                }

                // Same report as the calendar row: the flag is the plan-cycle radio's checked
                // state.
                alignmentCallbacks.setWifiAlignedToMobilePlan(radioPlanCycle.isChecked());
            }
        });

        // Swallow touches on a radio button that is already checked
        View.OnTouchListener touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Returning true consumes the touch, so a checked radio cannot be unchecked by
                // tapping it; an unchecked one gets the touch as usual.
                return ((AppCompatRadioButton) view).isChecked();
            }
        };

        this.radioCalendar.setOnTouchListener   (touchListener);
        this.radioPlanCycle.setOnTouchListener  (touchListener);

        // Assemble the rows onto the list
        this.rootLayout.addView (this.titleRow);
        // Rows are added in display order: header, calendar, then plan cycle.
        this.rootLayout.addView (this.calendarRow);
        this.rootLayout.addView (this.planCycleRow);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Try to instantiate the listener
        try {
            this.alignmentCallbacks = (RegionPlanCallbacks) activity;
        } catch (ClassCastException ex){
            // Rethrown with the activity in the message, so a host that is not a
            // RegionPlanCallbacks fails at attach time instead of on the first tap.
            throw new ClassCastException (activity.toString() + " must implement IWifiAlignmentFragment ");
        }
    }
}

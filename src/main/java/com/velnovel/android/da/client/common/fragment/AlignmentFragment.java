package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.BaseFragment;
import com.velnovel.android.da.client.common.interfaces.AlignmentChoiceListener;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

/**
 * Choice of the cycle Wi-Fi usage is counted in: calendar months or the mobile plan's cycle. The
 * host sets the buttons from the stored choice and stores each new choice.
 */
public final class AlignmentFragment extends BaseFragment {

    /**
     * Checked when Wi-Fi follows calendar months.
     */
    public AppCompatRadioButton calendarButton;

    /**
     * Checked when Wi-Fi follows the mobile plan's cycle.
     */
    public AppCompatRadioButton mobileButton;

    private AlignmentChoiceListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (AlignmentChoiceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AlignmentChoiceListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.linear_layout_vertical, container, false);
        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.root);

        rootLayout.addView(RowViewFactory.createHeaderRowFromResource(getActivity(), R.string.WiFiAlignment_Choose,
                inflater, rootLayout));

        View calendarRow = RowViewFactory.createRadioRow(getActivity(), R.string.WiFiAlignment_Calendar, inflater);
        calendarButton = (AppCompatRadioButton) calendarRow.findViewById(R.id.radio);
        calendarRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(false);
            }
        });
        rootLayout.addView(calendarRow);

        View mobileRow = RowViewFactory.createRadioRow(getActivity(), R.string.PlansAndAlarms_Caption_PlanCycle, inflater);
        mobileButton = (AppCompatRadioButton) mobileRow.findViewById(R.id.radio);
        mobileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(true);
            }
        });
        rootLayout.addView(mobileRow);

        return rootView;
    }

    /**
     * Checks the chosen option only and stores the choice.
     */
    private void choose(boolean alignToMobile) {
        calendarButton.setChecked(!alignToMobile);
        mobileButton.setChecked(alignToMobile);
        listener.saveAlignmentPreference(alignToMobile);
    }
}

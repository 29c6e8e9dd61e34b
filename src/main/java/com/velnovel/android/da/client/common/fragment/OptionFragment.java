package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.BaseFragment;
import com.velnovel.android.da.client.common.interfaces.OptionListener;

/**
 * One row of the additional plan options. The option index is the one the host hands in and gets
 * back in {@link OptionListener#openOption(int)} when the row is tapped: 0 start hour, 1 zero-rated
 * apps, 2 zero-rated times, 3 data rollover, 4 data allocation of a shared plan.
 */
public final class OptionFragment extends BaseFragment {

    private static final String ARG_OPTION_INDEX = "ARG_OPTION_INDEX";

    /**
     * Row titles by option index.
     */
    private static final int[] OPTION_TITLES = {
            R.string.Additional_Option_Set_Hours,
            R.string.SetZeroRatedApps,
            R.string.SetZeroRatedTimeSlots,
            R.string.DataRollover_Title,
            R.string.Title_SharePlanConfig
    };

    private OptionListener listener;

    private int optionIndex;

    public static OptionFragment newInstance(int optionIndex) {
        OptionFragment fragment = new OptionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OPTION_INDEX, optionIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OptionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OptionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionIndex = getArguments() != null ? getArguments().getInt(ARG_OPTION_INDEX, 0) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.row_text, container, false);

        int title = optionIndex >= 0 && optionIndex < OPTION_TITLES.length ? OPTION_TITLES[optionIndex]
                : R.string.Settings_AdditionalOptions;
        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openOption(optionIndex);
            }
        });

        return rootView;
    }
}

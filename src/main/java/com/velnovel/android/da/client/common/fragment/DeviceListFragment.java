package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.BaseFragment;
import com.velnovel.android.da.client.common.interfaces.PinEntryListener;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

import java.util.ArrayList;

/**
 * The members of the shared plan found for the entered PIN (ARG_STRING_LIST), and the name this
 * device will have in it. Joining hands the name to the host, which confirms it.
 */
public final class DeviceListFragment extends BaseFragment {

    private static final String ARG_STRING_LIST = "ARG_STRING_LIST";

    private PinEntryListener listener;

    private EditText nameInput;

    public static DeviceListFragment newInstance() {
        DeviceListFragment fragment = new DeviceListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (PinEntryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PinEntryListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.linear_layout_vertical, container, false);
        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.root);

        // Who is in the plan
        rootLayout.addView(RowViewFactory.createHeaderRowFromResource(getActivity(), R.string.PlanConfigScreen_Shared_Member,
                inflater, rootLayout));
        ArrayList<String> members = getArguments() != null ? getArguments().getStringArrayList(ARG_STRING_LIST) : null;
        if (members != null) {
            for (String member : members) {
                View row = inflater.inflate(R.layout.row_text, rootLayout, false);
                ((TextView) row.findViewById(R.id.title)).setText(member);
                rootLayout.addView(row);
            }
        }

        // The name of this device in the plan
        rootLayout.addView(RowViewFactory.createHeaderRowFromResource(getActivity(), R.string.PlanConfigScreen_Shared_Device_Name,
                inflater, rootLayout));

        int padding = getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding);
        nameInput = new EditText(getActivity());
        nameInput.setHint(R.string.PlanConfigScreen_Shared_Device_Name);
        nameInput.setSingleLine(true);
        nameInput.setText(Build.MODEL);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(padding, 0, padding, 0);
        rootLayout.addView(nameInput, inputParams);

        Button joinButton = new Button(getActivity());
        joinButton.setText(R.string.OnBoarding_Shared_JoinPlan);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                if (name.length() > 0) {
                    listener.onNameEntered(name);
                }
            }
        });
        rootLayout.addView(joinButton);

        return rootView;
    }
}

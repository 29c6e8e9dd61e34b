package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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

import java.util.Locale;

/**
 * Entry of the PIN of a shared plan to join. A PIN handed to the host (e.g. from a link) is filled
 * in. The host checks the PIN with the server; help on where to get a PIN comes from the host too.
 */
public final class PinEntryFragment extends BaseFragment {

    /**
     * Length of a group PIN.
     */
    private static final int PIN_LENGTH = 6;

    private PinEntryListener listener;

    private EditText pinInput;

    public static PinEntryFragment newInstance() {
        return new PinEntryFragment();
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

        rootLayout.addView(RowViewFactory.createHeaderRowFromResource(getActivity(), R.string.OnBoarding_Shared_PlanPin,
                inflater, rootLayout));

        int padding = getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding);
        pinInput = new EditText(getActivity());
        pinInput.setHint(R.string.OnBoarding_Shared_Pin_Caps);
        pinInput.setSingleLine(true);
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        pinInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PIN_LENGTH), new InputFilter.AllCaps() });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(padding, 0, padding, 0);
        rootLayout.addView(pinInput, inputParams);

        Button joinButton = new Button(getActivity());
        joinButton.setText(R.string.OnBoarding_Shared_JoinPlan);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString().trim().toUpperCase(Locale.ENGLISH);
                if (!TextUtils.isEmpty(pin)) {
                    listener.onPinEntered(pin);
                }
            }
        });
        rootLayout.addView(joinButton);

        // Where to get a PIN
        View helpRow = inflater.inflate(R.layout.row_text, rootLayout, false);
        ((TextView) helpRow.findViewById(R.id.title)).setText(R.string.UsagePermissionReadMore);
        helpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPinHelpRequested();
            }
        });
        rootLayout.addView(helpRow);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String preSetPin = listener.getPreSetPin();
        if (!TextUtils.isEmpty(preSetPin)) {
            pinInput.setText(preSetPin);
        }
    }
}

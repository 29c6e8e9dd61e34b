package com.velnovel.android.da.client.common.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The device's part in a shared plan being created. First (setupLayout) the user names this
 * device; the host confirms the name and creates the group. Then (summaryLayout) it shows the
 * device name, the group PIN with how the other devices join, and the members. The host passes
 * the members (ARG_USER_GROUP_LIST), the name (ARG_USER_NAME) and the PIN (ARG_USER_PIN) in the
 * arguments and refreshes the views after changing them.
 */
public final class SharedPlanUserFragment extends PlanSetupFragment {

    private static final String ARG_USER_GROUP_LIST = "ARG_USER_GROUP_LIST";

    private static final String ARG_USER_NAME = "ARG_USER_NAME";

    private static final String ARG_USER_PIN = "ARG_USER_PIN";

    /**
     * Rows for naming the device, shown until the group exists.
     */
    public View setupLayout;

    /**
     * Rows about the created group.
     */
    public View summaryLayout;

    /**
     * The device name field; while it shows, the name is still being entered.
     */
    public View editNameView;

    private EditText nameInput;

    private View nameRow;

    private View pinRow;

    private LinearLayout membersContainer;

    public static SharedPlanUserFragment newInstance(PlanModeTypeEnum planModeType) {
        SharedPlanUserFragment fragment = new SharedPlanUserFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        // Naming the device
        LinearLayout setup = new LinearLayout(getActivity());
        setup.setOrientation(LinearLayout.VERTICAL);
        container.addView(setup);
        setupLayout = setup;

        addHeaderRow(setup, R.string.PlanConfigScreen_Shared_Device_Name);

        int padding = getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding);
        nameInput = new EditText(getActivity());
        nameInput.setHint(R.string.PlanConfigScreen_Shared_Device_Name);
        nameInput.setSingleLine(true);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(padding, 0, padding, 0);
        setup.addView(nameInput, inputParams);
        editNameView = nameInput;

        Button confirmButton = new Button(getActivity());
        confirmButton.setText(R.string.Continue);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                if (!isInputLocked() && name.length() > 0) {
                    listener.showSharedPlanNameDialog(name);
                }
            }
        });
        setup.addView(confirmButton);

        // The created group
        LinearLayout summary = new LinearLayout(getActivity());
        summary.setOrientation(LinearLayout.VERTICAL);
        container.addView(summary);
        summaryLayout = summary;

        addHeaderRow(summary, R.string.Title_SharePlanConfig);

        nameRow = addRow(summary, R.layout.row_text, "");
        setDescription(nameRow, getString(R.string.OnBoarding_Shared_Alert_UserNameIsSubtitle));

        pinRow = addRow(summary, R.layout.row_text, getString(R.string.OnBoarding_Shared_PlanPin));
        pinRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    listener.onShowPinRequested();
                }
            }
        });

        // How the other devices join
        addRow(summary, R.layout.row_text, getString(R.string.OnBoarding_Shared_Bullet_DownloadToOtherDevices));
        addRow(summary, R.layout.row_text, getString(R.string.OnBoarding_Shared_Bullet_SelectJoinSharedPlan));
        View enterPinRow = addRow(summary, R.layout.row_text, getString(R.string.OnBoarding_Shared_Bullet_EnterPinAbove));
        setDescription(enterPinRow, getString(R.string.OnBoarding_Shared_Note_PinWillExpire));

        addHeaderRow(summary, R.string.PlanConfigScreen_Shared_Member);
        membersContainer = new LinearLayout(getActivity());
        membersContainer.setOrientation(LinearLayout.VERTICAL);
        summary.addView(membersContainer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A device that already has a name in the group starts on the summary
        boolean named = getUserName().length() > 0;
        setupLayout.setVisibility(named ? View.GONE : View.VISIBLE);
        summaryLayout.setVisibility(named ? View.VISIBLE : View.GONE);
        if (!named) {
            nameInput.setText(Build.MODEL);
        }
    }

    @Override
    protected void bindViews() {
        refreshUserName();
        refreshPin();

        membersContainer.removeAllViews();
        ArrayList<String> members = getArguments() != null ? getArguments().getStringArrayList(ARG_USER_GROUP_LIST) : null;
        if (members != null) {
            for (String member : members) {
                addRow(membersContainer, R.layout.row_text, member);
            }
        }
    }

    private String getUserName() {
        String name = getArguments() != null ? getArguments().getString(ARG_USER_NAME) : null;
        return name != null ? name : "";
    }

    private String getPin() {
        String pin = getArguments() != null ? getArguments().getString(ARG_USER_PIN) : null;
        return pin != null ? pin : "";
    }

    public void refreshUserName() {
        if (nameRow != null) {
            ((TextView) nameRow.findViewById(R.id.title)).setText(
                    String.format(getString(R.string.OnBoarding_Shared_Alert_UserNameIs), getUserName()));
        }
    }

    public void refreshPin() {
        if (pinRow != null) {
            setDescription(pinRow, getPin().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Takes a new group PIN, e.g. after the PIN was reset.
     */
    public void setGroupPin(String pin) {
        if (getArguments() != null) {
            getArguments().putString(ARG_USER_PIN, pin);
        }
        refreshPin();
    }

    /**
     * Offers the group PIN to be sent to the other devices.
     */
    public void showPinPicker() {
        String pin = getPin();
        if (isAdded() && pin.length() > 0) {
            ViewHelper.sharePlanPin(getActivity(), pin);
        }
    }
}

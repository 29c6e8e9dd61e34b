/*
 * Drives the screen for creating a shared plan and showing it once it exists. onViewCreated reads
 * the config, state and preset PIN from the arguments, builds the data limit, cycle start, device
 * name and optional rows, and fills them from the config. State 0 keeps the editable form; 2 and 3
 * switch to the created-plan view with the PIN, optional info and connected devices. Create goes
 * through attemptCreatePlan, which asks for a device name until nameLocked is set, then saves and
 * advances the controller. Results come back through callbacks such as showError, showDevice and
 * setProgressVisible.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.AlreadyPartOfPlanDialog;
import com.velnovel.android.da.client.common.dialog.DeviceNameDialog;
import com.velnovel.android.da.client.common.dialog.SharedPlanServerErrorDialog;
import com.velnovel.android.da.client.common.interfaces.StatusTextCallbacks;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;

public final class SharedSetPlanFragment extends SharedPlanMembersBase implements StatusTextCallbacks
{
    /**
     * Set only by lockDeviceName and never cleared. While true, create saves directly and
     * setProgressVisible leaves the name field alone.
     */
    private boolean nameLocked;
    private EditUnitRow deviceNameRow;
    private Button createPlanButton;

    private View optionalContainer;

    private ViewGroup devicesContainer;

    private View pinContainer;
    private ViewGroup connectedDevices;

    private View connectedDevicesDivider;
    /**
     * 0 fills the name into the editable form; 2 and 3 show the created plan; other values keep
     * the form without prefilling the name.
     */
    private int planState = 0;
    private String presetPin = null;
    private SharedPlanPlanConfig planConfig = null;

    /**
     * Stores the same three arguments as the join screen, read back in onViewCreated.
     */
    public static SharedSetPlanFragment newInstance(SharedPlanPlanConfig planConfig, int planState, String pin)
    {
        SharedSetPlanFragment fragment = new SharedSetPlanFragment();

        Bundle args = new Bundle();
        args.putParcelable("extra.plan.config", planConfig);
        args.putInt("extra.shared.plan.state", planState);
        args.putString("extra.shared.plan.preset.pin", pin);

        fragment.setArguments(args);

        return fragment;
    }


    /**************************************************************************
     * Fragment Lifecycle
     **************************************************************************/

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey("extra.plan.config"))
                planConfig = args.getParcelable("extra.plan.config");
            else
                Logger.error(SharedSetPlanFragment.class.getSimpleName(), "EXTRA_PLAN_CONFIG expected");

            // A missing state is not logged and keeps 0.
            if (args.containsKey("extra.shared.plan.state"))
                planState = args.getInt("extra.shared.plan.state");

            if (args.containsKey("extra.shared.plan.preset.pin"))
                presetPin = args.getString("extra.shared.plan.preset.pin");
            else
                Logger.error(SharedSetPlanFragment.class.getSimpleName(), "EXTRA_SHARED_PLAN_STATE expected");
        }

        setupDataLimitRow();
        setupCycleStartRow();


        deviceNameRow = new EditUnitRow(R.id.row_device_name, R.string.PlanConfigScreen_Shared_Device_Name);
        ViewHelper.hideKeyboardOnDone(deviceNameRow.editText);
        deviceNameRow.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        deviceNameRow.editText.addTextChangedListener(new SharedSetDeviceNameWatcher(this));


        setupUsedThisCycleRow();
        // The override also finds and hides optionalContainer, so it must run before the state
        // branches show it.
        setupOptionalInfoRow();
        // Taps go to onClick, which runs the base handling first.
        rootView.findViewById(R.id.info_shared_plan).setOnClickListener(this);

        connectedDevicesDivider = rootView.findViewById(R.id.connected_devices_divider);
        connectedDevices = (ViewGroup) rootView.findViewById(R.id.connected_devices);
        // Kept for showDevice, which removes rows from it.
        devicesContainer = (ViewGroup) connectedDevices.findViewById(R.id.devices_container);
        setViewVisibleAnimated(connectedDevices, false, false);

        // Called with false to find the PIN container, tag it and hide it, so showError and
        // onClick can use it; states 2 and 3 call it again with true.
        setPinSectionVisible(false);


        createPlanButton = (Button) rootView.findViewById(R.id.btn_create_plan);
        createPlanButton.setOnClickListener(new SharedSetCreateClickListener(this));

        changed = true;

        // Create starts enabled only if the shared state holder can advance.
        setSaveEnabled(planStateController.sharedStateHolder.canAdvance());

        updateCycleDateText(planStateController.getCycleStartDate(false), false);
        // A usage limit of -1 marks the plan unlimited; otherwise the numeric limit is written,
        // e.g. 500 reaches setDataLimit(500).
        setUnlimitedData(planConfig.getUsageLimit() == -1L, false);

        if (!unlimited)
            setDataLimit(planConfig.getUsageLimit());

        switch (planState)
        {
            case 0:
                // The watcher writes this name straight back to the controller.
                deviceNameRow.editText.setText(planStateController.deviceName);
                break;

            case 3:
                // Unlike state 2, the plan inputs stay enabled, info_shared_plan is hidden and a
                // preset PIN opens AlreadyPartOfPlanDialog. setProgressVisible runs before the
                // lock, so the name field's type is reset below.
                setProgressVisible(true);

                // Hides the name row at once and sets nameLocked, so a later create saves without
                // asking for a name.
                lockDeviceName(false);

                setViewVisibleAnimated(optionalContainer, true, false);
                setViewVisibleAnimated(connectedDevicesDivider, true, false);
                setViewVisibleAnimated(connectedDevices, true, false);
                populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), true);

                // This setText also reaches setDeviceName through the watcher; TYPE_NULL then
                // blocks typing.
                deviceNameRow.editText.setText(planStateController.getSharedDeviceName());
                deviceNameRow.editText.setInputType(InputType.TYPE_NULL);

                createPlanButton.setVisibility(View.GONE);
                setPinSectionVisible(true);

                rootView.findViewById(R.id.info_shared_plan).setVisibility(View.GONE);

                if (presetPin != null && !presetPin.isEmpty())
                {
                    setupHost.showDialog(AlreadyPartOfPlanDialog.newInstance(presetPin));
                }

                break;

            case 2:
                // Plan inputs are disabled while the created plan is shown.
                setProgressVisible(false);

                lockDeviceName(false);


                setViewVisibleAnimated(optionalContainer, true, false);
                setViewVisibleAnimated(connectedDevicesDivider, true, false);
                setViewVisibleAnimated(connectedDevices, true, false);
                populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), true);

                deviceNameRow.editText.setText(planStateController.getSharedDeviceName());
                deviceNameRow.editText.setInputType(InputType.TYPE_NULL);

                createPlanButton.setVisibility(View.GONE);
                setPinSectionVisible(true);

                break;

            default:
                break;
        }
    }

    /**
     * Same host contract as the join screen, without page tracking.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof PlanSetupHost)
        {
            setupHost = (PlanSetupHost) activity;
            planStateController = setupHost.getPlanStateController();
        }
        else
        {
            throw new RuntimeException(activity.toString() + " must implement IPlanSetup");
        }
    }

    /**
     * Host and controller are nulled before super.onDetach here, so no callback may use them after
     * detach.
     */
    @Override
    public void onDetach()
    {
        setupHost = null;
        planStateController = null;
        super.onDetach();
    }

    /**
     * optionalContainer starts hidden; the created-plan states and showError reveal it.
     */
    @Override
    protected void setupOptionalInfoRow()
    {
        super.setupOptionalInfoRow();
        optionalContainer = rootView.findViewById(R.id.optional_container);
        setViewVisibleAnimated(optionalContainer, false, false);
    }

    /**************************************************************************
     * Internal
     **************************************************************************/

    private void setPinSectionVisible(boolean visible)
    {
        // The view is looked up again on each call. It is tagged with its own id so onClick can
        // recognise it. Only a visible section reads the group PIN from the controller's config.
        pinContainer = rootView.findViewById(R.id.plan_pin);
        pinContainer.setTag(Integer.valueOf(R.id.plan_pin));
        pinContainer.setOnClickListener(this);
        setViewVisibleAnimated(pinContainer, visible, false);

        if (visible)
        {
            TextView pinText = (TextView) pinContainer.findViewById(R.id.text_pin);
            pinText.setText(((SharedPlanPlanConfig) planStateController.planConfig).getSharedPlanGroup().getGroupPin());
        }
    }

    /**
     * The message replaces the PIN text. The view then switches to the created-plan layout, with
     * plan inputs disabled and create hidden.
     */
    @Override
    public void showError(String message)
    {
        setProgressVisible(false);

        // pinContainer is set by the setPinSectionVisible call in onViewCreated.
        TextView pinText = (TextView) pinContainer.findViewById(R.id.text_pin);
        pinText.setText(message);

        // Populate device container
        populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), true);

        createPlanButton.setVisibility(View.GONE);

        setViewVisibleAnimated(pinContainer, true, true);
        setViewVisibleAnimated(optionalContainer, true, true);
        setViewVisibleAnimated(connectedDevicesDivider, true, false);
        setViewVisibleAnimated(connectedDevices, true, false);
    }

    @Override
    public void setSaveEnabled(boolean enabled)
    {
        setCreateButtonEnabled(enabled);
    }

    /**
     * The dialog is not shown here. Only a device-name or server-error dialog re-enables create,
     * and only when no remote request is pending.
     */
    @Override
    public void showDialog(BaseDialogFragment dialog)
    {
        if ((dialog != null) && (dialog instanceof DeviceNameDialog || dialog instanceof SharedPlanServerErrorDialog))
        {
            if (!planStateController.remoteRequestPending)
            {
                setCreateButtonEnabled(true);
            }
        }
    }

    @Override
    public void onDeviceNameConfirmed(String deviceName)
    {
        // The value is ignored. The call locks the name, then saves before advancing, in the same
        // order attemptCreatePlan uses.
        lockDeviceName(true);

        planStateController.saveChanges();
        planStateController.advanceSharedPlanState();
    }

    /**
     * Finds the row whose tag equals the device's server id, removes it and announces the removal
     * in a snackbar with the display name. If no row matches, nothing changes.
     */
    @Override
    public void showDevice(SharedPlanDevice device)
    {
        for (int i = 0; i < devicesContainer.getChildCount(); i++)
        {
            View row = devicesContainer.getChildAt(i);
            if (device.getServerDeviceId().equals(row.getTag()))
            {
                devicesContainer.removeView(row);

                Snackbar snackbar = Snackbar.make(rootView, String.format(getString(R.string.Device_Removed), device.getDisplayName()), Snackbar.LENGTH_LONG);

                // Queue the snackbar with the shared snackbar manager
                snackbar.show();
                // Stopping after the first match keeps the removal from disturbing the index loop.
                break;
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // A refresh retries the create path.
        attemptCreatePlan();
    }

    @Override
    final int getLayoutId()
    {
        return R.layout.fragment_plan_setup_shared_create;
    }


    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        // Views without a tag are ignored after base handling; any tag that is present must be an
        // Integer for the cast.
        if (v.getTag() == null) return;

        switch ((Integer) v.getTag())
        {
            case R.id.plan_pin:
                ViewHelper.sharePlanPin(getActivity(), ((SharedPlanPlanConfig) planStateController.planConfig).getSharedPlanGroup().getGroupPin());
                break;
        }
    }


    /**************************************************************************
     * Fragment Utilities
     **************************************************************************/

    private void setCreateButtonEnabled(boolean enabled)
    {
        // The null check allows calls before the button is found; off also means unclickable and
        // half opacity.
        if (createPlanButton != null)
        {
            createPlanButton.setEnabled(enabled);
            createPlanButton.setClickable(enabled);
            createPlanButton.setAlpha(enabled ? 1.0F : 0.5F);
        }
    }

    /**
     * Create is disabled first; showDialog can turn it back on. Once nameLocked, it saves and then
     * advances. Before that, it only shows the device-name dialog, tagged "name" and prefilled
     * with the controller's name; onDeviceNameConfirmed then locks, saves and advances.
     */
    void attemptCreatePlan()
    {
        setCreateButtonEnabled(false);

        if (nameLocked)
        {
            planStateController.saveChanges();
            planStateController.advanceSharedPlanState();
        }
        else
        {
            DeviceNameDialog.newInstance(planStateController.deviceName).show(getFragmentManager().beginTransaction(), "name");
        }
    }

    @Override
    public void setProgressVisible(boolean visible)
    {
        // true enables the limit, unit dropdown, unlimited check box and start date dropdown, and
        // allows decimal number input. false disables them and sets TYPE_NULL.
        dataLimitRow.editText.setRawInputType(visible ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        dataLimitRow.editText.setEnabled(visible);
        dataLimitRow.dropdown.setClickable(visible);
        dataLimitRow.dropdown.setEnabled(visible);
        unlimitedRow.checkBox.setEnabled(visible);
        startDateRow.dropdown.setClickable(visible);
        startDateRow.dropdown.setEnabled(visible);

        // The name field is touched only while the name is unlocked.
        if (!nameLocked)
            deviceNameRow.editText.setInputType(visible ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }

    /**
     * One-way: the first call hides the name row, animated or not, and sets nameLocked; later
     * calls do nothing.
     */
    private void lockDeviceName(boolean animate)
    {
        if (!nameLocked)
        {
            setViewVisibleAnimated(deviceNameRow.container, false, animate);
            nameLocked = true;
        }
    }
}

/*
 * Drives the screen for joining an existing shared plan. newInstance stores the plan config, a
 * state number and an optional preset PIN as arguments. onViewCreated reads them back, wires the
 * PIN field, the device-name field and the two buttons to the helper watchers and listeners, and
 * picks one layout by state: PIN entry by default, device naming for 1, and the connected-device
 * list for 2 or 3. The fragment and its helpers share the host and plan state controller, set in
 * onAttach and cleared in onDetach. Later changes arrive through the overridden callbacks such as
 * reload, setStep and showError.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.AlreadyPartOfPlanDialog;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.util.Logger;

/**
 * The helper listeners reach setupHost and planStateController through this fragment, so they work
 * only between onAttach and onDetach.
 */
public final class SharedJoinPlanFragment extends SharedPlanMembersBase
{
    private View enterPinContainer;
    private View deviceContainer;
    private EditUnitRow pinRow;
    private EditUnitRow deviceNameRow;
    private Button verifyPinButton;
    private Button joinButton;

    private TextView pinText;
    private View pinContainer;
    private View taglineView;
    private View connectedDevices;
    private View allDoneContainer;

    /**
     * 0, and any value other than 1, 2 or 3, selects the PIN-entry branch in onViewCreated.
     */
    private int planState = 0;
    /**
     * When non-empty, it prefills the PIN field in the default state and opens
     * AlreadyPartOfPlanDialog in states 2 and 3.
     */
    private String presetPin = null;
    private SharedPlanPlanConfig planConfig = null;

    /**
     * The values travel in the argument bundle, so they are read back in onViewCreated even after
     * the fragment is recreated. A null pin is stored as null, and presetPin then stays null.
     */
    public static SharedJoinPlanFragment newInstance(SharedPlanPlanConfig planConfig, int planState, String pin)
    {
        SharedJoinPlanFragment f = new SharedJoinPlanFragment();

        Bundle args = new Bundle();
        args.putParcelable("extra.plan.config", planConfig);
        args.putInt("extra.shared.plan.state", planState);
        args.putString("extra.shared.plan.preset.pin", pin);

        f.setArguments(args);
        return f;
    }

    @Override
    final int getLayoutId()
    {
        return R.layout.fragment_plan_setup_shared_join;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A missing key is logged and leaves the field default: state 0, which is PIN entry, or a
        // null config. States 1 to 3 need planConfig for the group PIN.
        final Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey("extra.plan.config"))
                planConfig = args.getParcelable("extra.plan.config");
            else
                Logger.error(SharedJoinPlanFragment.class.getSimpleName(), "EXTRA_PLAN_CONFIG expected");

            if (args.containsKey("extra.shared.plan.state"))
                planState = args.getInt("extra.shared.plan.state");
            else
                Logger.error(SharedJoinPlanFragment.class.getSimpleName(), "EXTRA_SHARED_PLAN_STATE expected");

            if (args.containsKey("extra.shared.plan.preset.pin"))
            {
                presetPin = args.getString("extra.shared.plan.preset.pin");
            }
        }

        deviceContainer = rootView.findViewById(R.id.device_container);

        deviceNameRow = new EditUnitRow(R.id.row_device_name, R.string.PlanConfigScreen_Shared_Device_Name);
        ViewHelper.hideKeyboardOnDone(deviceNameRow.editText);
        deviceNameRow.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Added before the state branches set the name text, so that setText also writes the name
        // back to the controller.
        deviceNameRow.editText.addTextChangedListener(new SharedJoinDeviceNameWatcher(this));


        joinButton = (Button) rootView.findViewById(R.id.join_shared_plan_button);
        // The tap disables this button and asks the host for the device-name dialog; showDialog
        // and setControlsEnabled can turn the button back on.
        joinButton.setOnClickListener(new SharedJoinClickListener(this));

        enterPinContainer = rootView.findViewById(R.id.enter_pin_container);

        pinRow = new EditUnitRow(R.id.row_enter_pin, R.string.OnBoarding_Shared_PlanPin);
        // The tag holds sharedPlanPin as it was when the view was built; later PIN edits do not
        // update it.
        pinRow.editText.setTag(planStateController.sharedPlanPin);
        ViewHelper.hideKeyboardOnDone(pinRow.editText);
        // Attached before the default branch prefills the PIN, so that prefill runs through the
        // watcher and rewrites sharedPlanPin.
        pinRow.editText.addTextChangedListener(new SharedJoinPinWatcher(this));

        verifyPinButton = (Button) rootView.findViewById(R.id.verify_pin_button);
        // Verify either warns about roaming-only mode or advances the shared plan state.
        verifyPinButton.setOnClickListener(new SharedJoinVerifyClickListener(this));

        pinContainer = rootView.findViewById(R.id.pin_container);
        pinText = (TextView) pinContainer.findViewById(R.id.text_pin);
        taglineView = pinContainer.findViewById(R.id.text_tagline);

        rootView.findViewById(R.id.info_shared_plan).setVisibility(View.GONE);

        connectedDevices = rootView.findViewById(R.id.connected_devices);
        // Hidden without animation here; each state branch below sets its final visibility.
        setViewVisibleAnimated(connectedDevices, false, false);

        allDoneContainer = rootView.findViewById(R.id.all_done_container);

        changed = true;
        // Only states 2 and 3 can show the all-done panel again.
        setViewVisibleAnimated(allDoneContainer, false, false);
        switch (planState)
        {
            // Device-naming state: the group PIN and the name form are shown. Verify is off, and
            // join depends on the shared state holder.
            case 1:
                setViewVisibleAnimated(enterPinContainer, false, false);
                setViewVisibleAnimated(connectedDevices, false, false);

                pinText.setText(planConfig.getSharedPlanGroup().getGroupPin());

                setViewVisibleAnimated(deviceContainer, true, false);

                deviceNameRow.editText.setText(planStateController.deviceName);
                focusAndShowKeyboard(deviceNameRow.editText);
                setVerifyButtonEnabled(false);
                // A null sharedStateHolder leaves join disabled instead of being dereferenced.
                setJoinButtonEnabled(planStateController.sharedStateHolder != null && planStateController.sharedStateHolder.canAdvance());
                break;

            // Both states show the group PIN and the connected-device list and hide both forms.
            case 2:
            case 3:

                setViewVisibleAnimated(enterPinContainer, false, false);
                setViewVisibleAnimated(deviceContainer, false, false);
                // All-done shows when the role is neither 0 nor 2, or when the shared step is 2.
                // For example, role 1 shows it at any step; role 2 shows it only at step 2.
                boolean showAllDone = (planStateController.sharedGroupRole != 0 && planStateController.sharedGroupRole != 2) || planStateController.getSharedStep() == 2;
                setViewVisibleAnimated(allDoneContainer, showAllDone, false);


                pinText.setText(planConfig.getSharedPlanGroup().getGroupPin());

                setViewVisibleAnimated(connectedDevices, true, false);

                populateDeviceRows((ViewGroup) connectedDevices.findViewById(R.id.devices_container), false);

                // The fragment handles this tap itself; onClick matches pin_container and shares
                // the group PIN.
                pinContainer.setOnClickListener(this);

                if (presetPin != null && !presetPin.isEmpty())
                {
                    setupHost.showDialog(AlreadyPartOfPlanDialog.newInstance(presetPin));
                }

                break;

            // PIN-entry state, also used for 0 and any unknown state.
            default:

                setViewVisibleAnimated(enterPinContainer, true, false);
                setViewVisibleAnimated(deviceContainer, false, false);
                setViewVisibleAnimated(connectedDevices, false, false);

                // Join stays off until the device-naming state.
                setJoinButtonEnabled(false);

                // A preset PIN takes precedence over one held in sharedPlanPin. Setting it also
                // replaces sharedPlanPin through the PIN watcher.
                if (presetPin != null && !presetPin.isEmpty())
                {

                    pinRow.editText.setText(presetPin);
                    setVerifyButtonEnabled(true);
                }
                else
                {
                    if ((planStateController.sharedPlanPin != null) && (!planStateController.sharedPlanPin.isEmpty()))
                    {
                        pinRow.editText.setText(planStateController.sharedPlanPin);
                        // A remembered PIN is restored, but verify stays off while a remote
                        // request is pending.
                        setVerifyButtonEnabled(!planStateController.remoteRequestPending);
                    }
                    else
                    {
                        setVerifyButtonEnabled(false);
                    }
                }

                // Focus always ends on the PIN field in this state, whichever branch filled it.
                focusAndShowKeyboard(pinRow.editText);
                break;
        }
    }

    /**
     * The host activity must implement PlanSetupHost, or attaching throws. The page-start event
     * here pairs with the page-end event in onDetach.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof PlanSetupHost)
        {
            setupHost = (PlanSetupHost) activity;
            planStateController = setupHost.getPlanStateController();
            PageTracker.trackPageStart(activity, Screen.JoinPlan);
        }
        else
        {
            throw new RuntimeException(activity.toString() + " must implement IPlanSetup");
        }
    }

    /**
     * Page end is tracked before super.onDetach, while the activity is still reachable. Host and
     * controller are nulled afterwards, so helper listeners must not fire after detach.
     */
    @Override
    public void onDetach()
    {
        if (getActivity() != null)
        {
            PageTracker.trackPageEnd(getActivity(), Screen.JoinPlan);
        }

        super.onDetach();
        setupHost = null;
        planStateController = null;
    }

    /**
     * Moves to the device-name form with animation and hides the tagline and PIN entry. The group
     * PIN comes from the controller's plan config, not the argument config, and that config must
     * be a SharedPlanPlanConfig.
     */
    @Override
    public void reload()
    {
        taglineView.setVisibility(View.GONE);
        setViewVisibleAnimated(enterPinContainer, false, true);
        pinText.setText(((SharedPlanPlanConfig) planStateController.planConfig).getSharedPlanGroup().getGroupPin());
        setViewVisibleAnimated(deviceContainer, true, true);
        focusAndShowKeyboard(deviceNameRow.editText);
    }

    /**
     * Refreshes the device rows, then animates from the name form to the device list and all-done
     * panel.
     */
    @Override
    public void showError(String message)
    {
        final ViewGroup connectedDevicesContainer = (ViewGroup)connectedDevices.findViewById(R.id.devices_container);
        populateDeviceRows(connectedDevicesContainer, false);

        setViewVisibleAnimated(deviceContainer, false, true);
        setViewVisibleAnimated(connectedDevices, true, true);
        setViewVisibleAnimated(allDoneContainer, true, true);
    }

    /**
     * Base handling runs first. Only a pin_container click is handled here; it shares the group
     * PIN from the controller's config.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.pin_container:
                ViewHelper.sharePlanPin(getActivity(), ((SharedPlanPlanConfig) planStateController.planConfig).getSharedPlanGroup().getGroupPin());
                break;
        }
    }

    /**
     * The null check lets this run before onViewCreated has found the button. A disabled button is
     * also made unclickable and drawn at half opacity.
     */
    private void setVerifyButtonEnabled(boolean enabled)
    {
        if (verifyPinButton != null)
        {
            verifyPinButton.setEnabled(enabled);
            verifyPinButton.setClickable(enabled);
            verifyPinButton.setAlpha(enabled ? 1.0F : 0.5F);
        }
    }

    /**
     * Same rules as setVerifyButtonEnabled; package-private so SharedJoinClickListener can disable
     * join.
     */
    void setJoinButtonEnabled(boolean enabled)
    {
        if (joinButton != null)
        {
            joinButton.setEnabled(enabled);
            joinButton.setClickable(enabled);
            joinButton.setAlpha(enabled ? 1.0F : 0.5F);
        }
    }

    /**
     * On this screen, the base notify-checked callback drives the verify button.
     */
    @Override
    public void setNotifyChecked(boolean checked)
    {
        setVerifyButtonEnabled(checked);
    }

    /**
     * Only the join button follows this callback.
     */
    @Override
    public void setControlsEnabled(boolean enabled)
    {
        setJoinButtonEnabled(enabled);
    }

    @Override
    public void onDeviceNameConfirmed(String deviceName)
    {
        // The value is ignored; this callback only advances the shared plan state.
        planStateController.advanceSharedPlanState();
    }

    /**
     * The dialog is not shown here; join is re-enabled unless a remote request is pending.
     */
    @Override
    public void showDialog(BaseDialogFragment dialog)
    {
        if (!planStateController.remoteRequestPending)
            setJoinButtonEnabled(true);
    }

    @Override
    public void setStep(int step)
    {
        // Only step 0 is handled, returning to an empty PIN entry. Clearing the text also clears
        // sharedPlanPin through the watcher.
        if (step == 0)
        {
            setViewVisibleAnimated(enterPinContainer, true, true);
            pinRow.editText.setText("");
            pinRow.editText.requestFocus();

            setViewVisibleAnimated(connectedDevices, false, false);
            setViewVisibleAnimated(deviceContainer, false, false);

            // Both buttons start off; the watcher runs as the PIN is typed again.
            setVerifyButtonEnabled(false);
            setJoinButtonEnabled(false);
        }
    }

    /**
     * true makes both fields editable plain text and enables them and both buttons; false sets
     * TYPE_NULL and disables all four. Alpha and clickable are left as the setters above last set
     * them.
     */
    @Override
    public void setProgressVisible(boolean visible)
    {
        // TYPE_CLASS_TEXT alone drops the no-suggestions flag set on the name field in
        // onViewCreated.
        pinRow.editText.setInputType(visible ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        deviceNameRow.editText.setInputType(visible ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        pinRow.editText.setEnabled(visible);
        deviceNameRow.editText.setEnabled(visible);
        verifyPinButton.setEnabled(visible);
        joinButton.setEnabled(visible);
    }

    /**
     * A refresh retries by advancing the shared plan state.
     */
    @Override
    public void onRefresh()
    {
        planStateController.advanceSharedPlanState();
    }

    /**
     * Requests focus, then asks the input method to show the keyboard implicitly. getContext must
     * be non-null, so call it only while attached.
     */
    private void focusAndShowKeyboard(EditText input)
    {
        input.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}

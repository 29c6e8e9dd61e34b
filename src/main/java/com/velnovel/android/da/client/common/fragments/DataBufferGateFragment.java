package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DataBufferUngateConfirmationActivity;
import com.velnovel.android.da.client.common.activity.PhoneNumberVerificationActivity;
import com.velnovel.android.da.client.common.activity.SurveyActivity;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.interfaces.DataBufferGateCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Gate screen with a four-row checklist (register, verify, permission, survey). Each row shows
 * either a completed label or an action button, plus a lock or check icon. All state comes from
 * the host through DataBufferGateCallbacks.
 */
public final class DataBufferGateFragment extends BaseFragment implements View.OnClickListener {

  /*
   * Constants
   */
  // Used to index each of the 4 rows in the checklist to the correct spec
  private static int iconIndexRegister = 0;
  /**
   * These indices must match the order icons are added to checklistIcons in onViewCreated (image_1
   * to image_4).
   */
  private static int iconIndexVerify = 1;
  private static int iconIndexPermission = 2;
  private static int iconIndexSurvey = 3;

  /*
   * Widgets
   */
  // Action buttons
  private TextView registerButton;
  /**
   * registerButton never gets a click listener; row 1 is always drawn as complete, so its button
   * stays hidden.
   */
  private TextView verifyButton;
  private TextView permissionButton;
  private TextView surveyButton;

  // Progress checklist
  private TextView completedText1;
  /**
   * completedText3 belongs to the permission row (index 2) and completedText4 to the survey row
   * (index 3).
   */
  private TextView completedText2;
  private TextView completedText3;
  private TextView completedText4;

  // Span of all 4 rows in checklist
  protected List<RelativeLayout> checklistContainers = new ArrayList<>();

  // List of icons corresponding to the spec above (iconIndex_*)
  private List<IcomoonIcon> checklistIcons = new ArrayList<>();

  /*
   * Fragment Callbacks
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_data_buffer_gate, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Bind views
    registerButton = (TextView) view.findViewById(R.id.button_register);
    verifyButton = (TextView) view.findViewById(R.id.button_verify);
    permissionButton = (TextView) view.findViewById(R.id.button_permission);
    surveyButton = (TextView) view.findViewById(R.id.button_survey);
    completedText1 = (TextView) view.findViewById(R.id.successfull_completed_text_1);
    completedText2 = (TextView) view.findViewById(R.id.successfull_completed_text_2);
    completedText3 = (TextView) view.findViewById(R.id.successfull_completed_text_3);
    completedText4 = (TextView) view.findViewById(R.id.successfull_completed_text_4);

    // Bind the checklist containers
    checklistContainers.clear();
    checklistContainers.add((RelativeLayout) view.findViewById(R.id.checklist_item_container_1));
    checklistContainers.add((RelativeLayout) view.findViewById(R.id.checklist_item_container_2));
    checklistContainers.add((RelativeLayout) view.findViewById(R.id.checklist_item_container_3));
    checklistContainers.add((RelativeLayout) view.findViewById(R.id.checklist_item_container_4));

    // Bind the checklist icons
    checklistIcons.clear();
    // Position i of this list is row i+1, as the iconIndex constants expect. The clear() above
    // keeps a re-created view from appending a second set of four.
    checklistIcons.add((IcomoonIcon) view.findViewById(R.id.checklist_item_image_1));
    checklistIcons.add((IcomoonIcon) view.findViewById(R.id.checklist_item_image_2));
    checklistIcons.add((IcomoonIcon) view.findViewById(R.id.checklist_item_image_3));
    checklistIcons.add((IcomoonIcon) view.findViewById(R.id.checklist_item_image_4));

    // Assign button listeners
    verifyButton.setOnClickListener(this);
    // Only verify, permission and survey react to taps.
    permissionButton.setOnClickListener(this);
    surveyButton.setOnClickListener(this);

    // Trigger the first refresh of our view
    refreshView();
  }

  @Override
  public void onAttach(Context context) {
    // refreshView and onClick call gateListener without a null check, so the host must implement
    // DataBufferGateCallbacks.
    super.onAttach(context);
    // Require IDataBufferGateActivity to be implemented in the Activity attaching us
    if (context instanceof DataBufferGateCallbacks)
      this.gateListener = (DataBufferGateCallbacks) context;
    else
      Logger.error("DataBufferGateFragment", "Activity attaching this fragment should implement IDataBufferGateActivity");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so no reference to the old activity is kept; refreshView's isAdded() guard skips
    // work while detached.
    this.gateListener = null;
  }

  // Callback for gate activity; handles button callbacks
  private DataBufferGateCallbacks gateListener;

  /*
   * Listeners
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_verify:
        // The checklist is not touched here; it changes only when refreshView runs again.
        Intent in = new Intent(getActivity(), PhoneNumberVerificationActivity.class);
        startActivity(in);
        break;

      case R.id.button_permission:
        // The permission step does nothing locally; the host shows the usage-permission popup.
        gateListener.requestUsagePermission();
        break;

      case R.id.button_survey:
        PageTracker.trackEvent(getActivity(), TrackingEvent.TapSurvey);

        final Intent intent = new Intent(getActivity(), SurveyActivity.class);
        // The extra key and the int value must match what SurveyActivity reads.
        intent.putExtra("survey.id.key", 21);
        startActivity(intent);
        break;
    }
  }

  /**
   * May be called by the host at any time. It does nothing unless added, since getString,
   * getResources and the host callbacks need an attached activity.
   */
  public void refreshView() {
    // Only update the UI while this fragment is attached
    if (isAdded()) {
      // Checklist item 1 is always shown as complete
      setRowVisibility(completedText1, registerButton, true, false);
      setIconState(checklistIcons.get(iconIndexRegister), false /* not locked */);

      // Steps 3 and 4 stay inactive until the verify step is complete
      if (!gateListener.isVerifyStepDone()) {
        // When not done, verify shows as incomplete, and permission and survey are hidden (label
        // and button GONE) with locked icons, whatever isSurveyStepDone or isPermissionStepDone report.
        setVerifyStep(false);
        setSurveyStep(gateListener.isSurveyStepDone(), true);
        setPermissionStep(gateListener.isPermissionStepDone(), true);
      } else {
        setVerifyStep(true);
        setSurveyStep(gateListener.isSurveyStepDone(), false);
        setPermissionStep(gateListener.isPermissionStepDone(), false);
      }

      // Once the buffer is available, finish this activity and show the ungate confirmation instead
      if (gateListener.syncFetchDataBufferGateState() == GateStateEnum.Available) {
        // Current activity to finish
        if (getActivity() != null) {
          PageTracker.trackEvent(getActivity(), TrackingEvent.DataBufferUngated);
        }
        // finish() only schedules destruction, so getActivity() still returns the activity for the
        // startActivity call below.
        getActivity().finish();
        // Start the confirmation activity
        startActivity(new Intent(getActivity(), DataBufferUngateConfirmationActivity.class));
      }
    }
  }

  // Checklist item 2: phone number verification
  private void setVerifyStep(boolean isComplete) {
    // The verify row is never inactive; its icon stays locked until isComplete is true.
    setRowVisibility(completedText2, verifyButton, isComplete, false);
    setIconState(checklistIcons.get(iconIndexVerify), !isComplete);
  }

  private void setSurveyStep(boolean isComplete, boolean isStepInactive) {
    setRowVisibility(completedText4, surveyButton, isComplete, isStepInactive);
    // The icon is locked if the step is inactive, even when complete. For example, inactive with
    // isSurveyStepDone true still shows the lock.
    setIconState(checklistIcons.get(iconIndexSurvey), isStepInactive || !isComplete);
  }

  private void setPermissionStep(boolean isComplete, boolean isStepInactive) {
    setRowVisibility(completedText3, permissionButton, isComplete, isStepInactive);
    setIconState(checklistIcons.get(iconIndexPermission), isStepInactive || !isComplete);
  }

  /**
   * Inactive: label and button both GONE. Active and complete: label shown, button GONE and
   * disabled. Active and incomplete: button shown and enabled.
   */
  private static void setRowVisibility(View completedTextItem, View progressButtonItem, boolean isComplete, boolean stepInactive) {
    // Show the a) completed status of this item if complete, otherwise b) a button if not; 'stepInactive' overrides
    int completedTextVisibility, buttonVisibility;
    if (!stepInactive) {
      completedTextVisibility = isComplete ? View.VISIBLE : View.GONE;
      buttonVisibility = isComplete ? View.GONE : View.VISIBLE;
      // Enabled state changes only on an active row; an inactive row keeps whatever enabled state
      // it last had.
      progressButtonItem.setEnabled(!isComplete);
    } else {
      completedTextVisibility = View.GONE;
      buttonVisibility = View.GONE;
    }
    completedTextItem.setVisibility(completedTextVisibility);
    progressButtonItem.setVisibility(buttonVisibility);
  }

  private void setIconState(IcomoonIcon item, boolean locked) {
    if (locked) {
      // The glyph comes from a string resource: a grey lock when locked, a blue-green check
      // otherwise.
      item.setText(getString(R.string.ic_gate_lock));
      item.setTextColor(getResources().getColor(R.color.lt_light_gray));
    }
    else {
      item.setText(getString(R.string.ic_gate_check));
      item.setTextColor(getResources().getColor(R.color.dt_bluegreen));
    }
  }
}

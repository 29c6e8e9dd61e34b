package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.VisibilityCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

/**
 * A Fragment that displays a Row containing an CheckBox that lets the user toggle rollover.
 * This includes the description under the element, so that the user understands what this Field will change.
 */
public final class DataRolloverFragment extends BaseFragment {
  
  /*
   * Public Fields
   */
  // State callbacks
  public VisibilityCallbacks rolloverHost;
  // The checkbox to enable rollover
  public CheckBox enabledCheckBox;
  
  
  /*
   * Fragment Fields
   */
  protected LayoutInflater inflater;
  // Root view inflated for this fragment
  private ViewGroup rootContainer;
  /**
   * Set from getActivity() in onCreateView and used by RowViewFactory in onViewCreated.
   */
  protected Context context;
  protected Resources res;
  
  // Root linear layout holding the rollover row
  private LinearLayout rootLayout;
  
  private View rolloverRow;
  
  
  /*
   * Fragment Methods
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Get fields based off of Activity frame
    context = getActivity();
    res = getResources();
    // Grab inflater for this fragment
    this.inflater = inflater;
    // Created by inflating container with fragment root layout
    rootContainer = (ViewGroup) this.inflater.inflate(R.layout.linear_layout_vertical, container, false);
    return rootContainer;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    this.rootLayout = (LinearLayout) rootContainer.findViewById(R.id.root);
    // The factory row must contain a CheckBox with id R.id.checkbox; enabledCheckBox is looked up
    // from it.
    rolloverRow = RowViewFactory.createTextDescriptionRow(context, R.string.DataRollover_Enable, R.string.DataRollover_Description, inflater);
    enabledCheckBox = (CheckBox) rolloverRow.findViewById(R.id.checkbox);
    rootLayout.addView(rolloverRow);

    // A tap anywhere on the row flips the checkbox, then reports the new checked state to the
    // host.
    rolloverRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        enabledCheckBox.setChecked(!enabledCheckBox.isChecked());
        rolloverHost.setRolloverEnabled(enabledCheckBox.isChecked());

      }
    });
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // The host must implement VisibilityCallbacks. Otherwise this cast throws, and onClick uses
    // rolloverHost with no null check.
    rolloverHost = (VisibilityCallbacks)context;
  }
}

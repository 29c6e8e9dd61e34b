/*
 * Shows the ungate confirmation screen, whose single confirm button closes the host activity.
 * onAttach keeps the host cast to DataBufferUngateConfirmationActivity. onCreateView inflates the
 * layout and stores its root. onViewCreated runs after that, so it can look up the button inside
 * the stored root and wire its click.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DataBufferUngateConfirmationActivity;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

public final class DataBufferUngateConfirmationFragment extends BaseFragment {
  /*
   * Fields
   */
  private DataBufferUngateConfirmationActivity hostActivity;
  private CustomTypeFaceButton confirmButton;
  private View rootView;
  
  
  /*
   * BaseFragment Methods
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException if any other kind of activity attaches this fragment, so
    // the fragment can only be hosted there.
    this.hostActivity = (DataBufferUngateConfirmationActivity) activity;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_data_buffer_ungate_confirmation, container, false);
    return rootView;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    resources = getResources();
    
    confirmButton = (CustomTypeFaceButton)  rootView.findViewById(R.id.confirm_button);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing the host activity closes the confirmation screen and returns the user to
        // whatever activity lies beneath it in the back stack.
        getActivity().finish();
      }
    });
  }
  
}

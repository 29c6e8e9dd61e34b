/*
 * Shows a date label between previous and next arrows and forwards arrow taps to a
 * SettingsCallbacks listener. That listener comes only through setDateListener, not from onAttach.
 * refreshDate pulls the label text and the availability of each arrow from the listener. It runs
 * from both onViewCreated and setDateListener, so the header fills in whichever of the two happens
 * last. Arrow taps do not refresh the header themselves.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.SettingsCallbacks;

/**
 * A fragment that contains the date arrows and the date display.
 */
public final class DateHeaderFragment extends BaseFragment implements View.OnClickListener {
  
  /*
   * Fields
   */
  private SettingsCallbacks dateListener;
  private TextView dateText;
  private View previousArrow;
  private View nextArrow;
  private View headerView;
  
  
  /*
   * Fragment Lifecycle
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The header shows dateListener.getDateHeaderText() as text, and each arrow is enabled from the
    // listener's state.
    headerView = inflater.inflate(R.layout.date_header, container, false);
    return headerView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    this.dateText = (TextView) headerView.findViewById(R.id.date);
    this.previousArrow = headerView.findViewById(R.id.arrow_left);
    this.nextArrow = headerView.findViewById(R.id.arrow_right);
    
    this.previousArrow.setOnClickListener(this);
    this.nextArrow.setOnClickListener(this);
    
    refreshDate();
    
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
  
  
  /*
   * Public Helper Methods
   */
  @Override
  public void onClick(View v) {
    // Taps that arrive before a listener has been set are ignored.
    if (dateListener == null) {
      return;
    }
    
    if (v == nextArrow)
    {
      // The next arrow maps to showNextInterval and the previous arrow to showPreviousInterval.
      dateListener.showNextInterval();
    }
    else if (v == previousArrow)
    {
      dateListener.showPreviousInterval();
    }

  }

  /**
   * Refreshing right after storing the listener updates the header at once if the views already
   * exist. If they don't yet, the refresh skips the null views and onViewCreated repeats it.
   */
  public void setDateListener(SettingsCallbacks dateListener) {
    this.dateListener = dateListener;
    this.refreshDate();
  }
  
  /**
   * Refreshes the current date and the dates on the arrows
   */
  public void refreshDate() {
    // Without a listener nothing is known about the intervals, so the header keeps whatever it
    // currently shows.
    if (dateListener == null) {
      return;
    }
    
    String deviceId = dateListener.getDateHeaderText();
    if (dateText != null) {
      dateText.setText(deviceId);
    }
    
    boolean hasPrevious = dateListener.hasPreviousInterval();
    // An arrow with no interval is disabled and set INVISIBLE rather than GONE, so it still keeps
    // its space and the date text stays in place at either end.
    if (previousArrow != null) {
      previousArrow.setEnabled(hasPrevious);
      if (hasPrevious) {
        previousArrow.setVisibility(View.VISIBLE);
      } else {
        previousArrow.setVisibility(View.INVISIBLE);
      }
    }

    boolean hasNext = dateListener.hasNextInterval();
    if (nextArrow != null) {
      nextArrow.setEnabled(hasNext);
      if (hasNext) {
        nextArrow.setVisibility(View.VISIBLE);
      } else {
        nextArrow.setVisibility(View.INVISIBLE);
      }
    }
  }
}

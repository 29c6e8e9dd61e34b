/*
 * Inflates the debug layout, keeps the result in debugView and returns it. onViewCreated only
 * defers to the base class, and the static refresh call does nothing, so callers can invoke it at
 * any time without effect.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;

public final class DebugFragment extends BaseFragment {

  private View debugView;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    debugView = (View) inflater.inflate(R.layout.debug, container, false);
    return debugView;
  }

  // Intentionally does nothing
  public static void refresh() {}

}

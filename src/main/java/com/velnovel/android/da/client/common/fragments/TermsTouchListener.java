/*
 * A touch listener that consumes every event it receives, so the view it is attached to never
 * passes touches on to its own handling.
 */
package com.velnovel.android.da.client.common.fragments;

import android.view.MotionEvent;
import android.view.View;

public final class TermsTouchListener implements View.OnTouchListener {
   final TermsFragment fragment;

   public TermsTouchListener(TermsFragment fragment) {
      this.fragment = fragment;
   }

   public boolean onTouch(final View v, MotionEvent event) {
      return true; // swallow all touch events
   }
}

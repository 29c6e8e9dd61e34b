package com.velnovel.android.da.client.common.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.da.R;

/**
 * Base class for the fragment that shows information on the Data Buffer info page.
 */
public abstract class DataBufferInfoPageFragment extends BaseFragment {
  
  /*
   * Fields
   */
  // Container Views
  private ImageView headerImage;
  private TextView headerText;
  TextView bodyText;
  private View rootView;
  private View topSpacer;

  
  /*
   * BaseFragment Methods
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // rootView must be set before bindViews, which looks up every child through it.
    rootView = inflater.inflate(R.layout.fragment_data_buffer_info_page, container, false);
    bindViews();
    return rootView;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after bindViews in onCreateView, so subclass populateContent can call the setHeader and
    // setBody helpers.
    populateContent();
    
    isAdded();
  }
  
  protected void bindViews() {
    topSpacer = rootView.findViewById(R.id.top_spacer);
    headerImage = (ImageView) rootView.findViewById(R.id.info_page_header_svg);
    headerText = (TextView) rootView.findViewById(R.id.info_page_header);
    bodyText = (TextView) rootView.findViewById(R.id.info_page_body);
  }
  
  /**
   * Sets the background for the header image view.
   */
  @SuppressWarnings("deprecation")
  protected final void setHeaderBackground(Drawable background) {
    // setBackground exists only from API 16 (JELLY_BEAN); older devices use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      headerImage.setBackground(background);
    }
    else {
      headerImage.setBackgroundDrawable(background);
    }
  }
  
  protected final void setHeaderText(String text) {
    // Collapse TextView if empty
    if (text.isEmpty()) {
      headerText.setVisibility(View.GONE);
    }
    else {
      headerText.setText(text);
    }
  }
  
  protected final void setBodyText(String text) {
    bodyText.setText(text);
  }
  
  /**
   * Called when the Fragment's views are all created and need to be populated with data.
   * All themes/data should be set in this method.
   */
  protected abstract void populateContent();
  
}

package com.velnovel.android.da.client.common.fragments;

import android.support.v4.content.ContextCompat;

import com.velnovel.android.da.R;

/**
 * Info page for the unsupported case: error hero image, caption and body text.
 */
public final class UnsupportedInfoFragment extends DataBufferInfoPageFragment {
	@Override
	public void populateContent() {
		setHeaderBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ldb_img_hero_error));
		setHeaderText(getString(R.string.DataBuffer_Info_Unsupported_Caption));
		setBodyText(getString(R.string.DataBuffer_Info_Unsupported_Body));
	}
}

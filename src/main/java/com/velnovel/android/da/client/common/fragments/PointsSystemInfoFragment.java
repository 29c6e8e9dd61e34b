/*
 * Fills the shared info-page layout with the hero image, an empty header text and the
 * points-system body text.
 */
package com.velnovel.android.da.client.common.fragments;

import android.support.v4.content.ContextCompat;

import com.velnovel.android.da.R;

public final class PointsSystemInfoFragment extends DataBufferInfoPageFragment
{

	@Override
	public void populateContent()
	{
		setHeaderBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ldb_img_hero_info));
		setHeaderText("");

		String bodyText = getString(R.string.DataBuffer_Info_PointsSystem_Body);
		setBodyText(bodyText);
	}

}

/*
 * Fills the shared info page with the hero image and the redeem caption and body, and left-aligns
 * the body text.
 */
package com.velnovel.android.da.client.common.fragments;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;

import com.velnovel.android.da.R;

public final class RedeemInfoFragment extends DataBufferInfoPageFragment
{

	@Override
	protected void bindViews()
	{
		super.bindViews();
		// Runs after super.bindViews, so bodyText is already bound.
		bodyText.setGravity(Gravity.LEFT);
	}

	@Override
	public void populateContent()
	{
		setHeaderBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ldb_img_hero_info));
		setHeaderText(getString(R.string.DataBuffer_Info_Redeem_Caption));
		setBodyText(getString(R.string.DataBuffer_Info_Redeem_Body));
	}

}

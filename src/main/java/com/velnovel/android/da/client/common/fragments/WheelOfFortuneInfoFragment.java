/*
 * Fills the info page that DataBufferInfoPageFragment lays out by overriding populateContent,
 * setting a hero background drawable, a caption and a body text, all taken from app resources.
 */
package com.velnovel.android.da.client.common.fragments;

import android.support.v4.content.ContextCompat;

import com.velnovel.android.da.R;

public final class WheelOfFortuneInfoFragment extends DataBufferInfoPageFragment
{
    /*
     * (non-Javadoc)
     * @see com.velnovel.android.da.client.common.fragments.DataBufferInfoPageFragment#populateContent()
     */
    @Override
    public void populateContent()
    {
        setHeaderBackground(ContextCompat.getDrawable(getActivity(),
            R.drawable.ldb_img_hero_gamble));
        setHeaderText(getString(R.string.DataBuffer_Info_WheelOfFortune_Caption));
        setBodyText(getString(R.string.DataBuffer_Info_WheelOfFortune_Body));
    }
}

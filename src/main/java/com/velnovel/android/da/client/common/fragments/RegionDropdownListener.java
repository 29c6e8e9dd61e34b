/*
 * Click listener that opens the given popup menu each time its view is clicked. It keeps the
 * fragment reference, but onClick only calls show() on the dropdown.
 */
package com.velnovel.android.da.client.common.fragments;

import android.view.View;

public final class RegionDropdownListener 
implements View.OnClickListener {
	
	final SettingsPlanMatcherFragment fragment;
	final android.support.v7.widget.PopupMenu dropdown;

	public RegionDropdownListener(final SettingsPlanMatcherFragment inputFragment, final android.support.v7.widget.PopupMenu inputDropdown) {
		fragment 	= inputFragment;
		dropdown 	= inputDropdown;
	}
	
	@Override
	public void onClick(View v) {
		dropdown.show();
	}
	
}

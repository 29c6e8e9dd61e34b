/*
 * Adds a single custom-alarms row to the base fragment's hidden layout and then shows it.
 * updateEnabledState later greys out and disables that row, or makes it open the custom alarms
 * screen through the delegate, depending on whether alerting is enabled.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

/**Fragment that displays a single clickable row.*/
public final class AlarmsDisableFragment extends AlarmsBaseFragment
{
    private View 			disableRow;
    private LinearLayout 	rootLayout;
    
    public static AlarmsDisableFragment newInstance() {
        return new AlarmsDisableFragment();
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
        
        disableRow = RowViewFactory.createCustomAlarmsRow(context, inflater);
        
        rootLayout.addView(disableRow);
        
        rootView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Requires onViewCreated to have built disableRow and onAttach to have set delegate.
     */
    public final void updateEnabledState() {
    	
    	boolean isEnabled = this.delegate.isAlertingEnabled();
    	
    	disableRow.setEnabled(isEnabled);
    	disableRow.setAlpha(isEnabled ? 1f : 0.25f);
    	// The old listener is cleared first so a disabled row no longer reacts to taps. Only an
    	// enabled row gets a new listener.
    	disableRow.setOnClickListener(null);
    	if (isEnabled) {
    		
    		disableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.openCustomAlarms();
                }
            });
    		
    	}
    }
}

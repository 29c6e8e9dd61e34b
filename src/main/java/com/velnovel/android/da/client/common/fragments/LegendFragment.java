package com.velnovel.android.da.client.common.fragments;

import java.util.Iterator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.UsageSeriesHolder;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.util.BinaryUnitType;

/**
 * A fragment containing a legend selector view.
 */
public final class LegendFragment extends BaseFragment
{
	/**
	 * Set from the host activity in onAttach. refreshLegend does nothing while it is null.
	 */
	public UsageSeriesHolder listener;
	public boolean clickEnabled = true;
	public boolean showColoredUsageType;
	
	private View rootView;
	private LayoutInflater inflater;
	private ViewGroup container;
	private LinearLayout rootLayout;
	private boolean showUsage;
	
	public static LegendFragment create(boolean showUsage)
	{
		LegendFragment fragment = new LegendFragment();
        Bundle args = new Bundle();
        args.putBoolean("ShowUsage", showUsage);
        // Factory-created instances always colour rows by usage type.
        args.putBoolean("ShowColoredUsageType", true);
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		this.inflater = inflater;
		this.container = container;
		this.rootView = inflater.inflate(R.layout.legend_selector_container, container, false);
		this.rootLayout = (LinearLayout)this.rootView.findViewById(R.id.root);
	    	
    	// Without arguments, usage amounts are hidden and rows are coloured by usage type.
    	if ( args == null )
    	{
    		showUsage = false;
    		showColoredUsageType = true;
    	}
    	else
    	{
    		showUsage = args.getBoolean("ShowUsage", false);
    		showColoredUsageType = args.getBoolean("ShowColoredUsageType", true);
    	}
    	
    	return rootView;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState);
		
		// A saved ShowUsage overrides the argument value. The rows are rebuilt only when it
		// actually changed.
		if ( savedInstanceState != null )
		{
			boolean oldShowUsage = showUsage;
			showUsage = savedInstanceState.getBoolean("ShowUsage", false);
			
			if(showUsage != oldShowUsage)
				refreshLegend();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
       super.onSaveInstanceState(outState);
       
       outState.putBoolean("ShowUsage", showUsage);
       outState.putBoolean("ShowColoredUsageType", showColoredUsageType);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The host activity must implement UsageSeriesHolder. Otherwise attaching fails with a
		// ClassCastException naming the activity.
		try 
		{
			// Instantiate the holder so we can send events to the client
			listener = (UsageSeriesHolder)activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException( activity.toString() + " must implement interface");
		}
	}
	
	@SuppressLint("NewApi")
	public void refreshLegend()
	{	
		// With no holder, no series or a hidden fragment, nothing is rebuilt and the current rows
		// stay on screen.
		if( listener != null && listener.getSeries() != null && isVisible())
		{
			// Every call rebuilds all rows from scratch.
			this.rootLayout.removeAllViews();
			
			boolean firstInCollection = true;
			
			Iterator<IUsageSeries> seriesIterator = listener.getSeries().iterator(); 
			
			// Go through each series and add to the legend view
			while( seriesIterator.hasNext() )
			{
				final IUsageSeries series = seriesIterator.next();
				View legendView = inflater.inflate( R.layout.legend_selector, rootLayout, false);
				
				// The first row hides its divider, so dividers appear only between rows.
				if( firstInCollection )
				{
					View divider = legendView.findViewById(R.id.divider);
					divider.setVisibility(View.GONE);
					firstInCollection = false;
				}
				
				int colour;
				PlanModeTypeEnum planModeType = series.getPlanModeType();
				
				if( showColoredUsageType )
				{
					switch( planModeType )
					{			
						case Mobile:
							colour = getThemeAttributeValue(R.attr.mobile);
							break;
							
						case Roaming:
							colour = getThemeAttributeValue(R.attr.roaming);
							break;
	
						// Wi-Fi and any other plan mode share the wifi colour.
						case Wifi:
						default:
							colour = getThemeAttributeValue(R.attr.wifi);
							break;
					}
				}
				else
				{
					colour = getThemeAttributeValue(R.attr.color_correct);
				}
	
				String typeString = null;
				int string = 0;
				
				switch( planModeType )
				{
					case Mobile:
						string = R.string.Title_Mobile_Camel;
						break;
						
					case Roaming:
						string = R.string.Title_Roaming_Camel;
						break;
	
					case Wifi:
						string = R.string.Title_WiFi_Camel;
						break;
						
					// An unrecognised mode leaves typeString null, so the selector gets no label.
					default:
						string = 0;
				}
					
				Context activity = getActivity();
				if ( string > 0 )
					typeString = activity.getResources().getString( string );
				
				string = 0;
				switch( planModeType )
				{
					case Mobile:
						string = R.string.ic_mobile;
						break;
					case Roaming:
						string = R.string.ic_roaming;
						break;
					case Wifi:
						string = R.string.ic_wifi;
						break;
						
					default:
						string = 0;
				}
				int icon = string;
				
				ViewGroup highUsageContainer = ((ViewGroup)legendView.findViewById( R.id.high_container ));
				ViewGroup lowUsageContainer = ((ViewGroup)legendView.findViewById( R.id.low_container ));
				TextView dataTypeContainer = (TextView)legendView.findViewById( R.id.data_type_container );
				dataTypeContainer.setText(icon);
				// This cast requires the layout to give this view a GradientDrawable background.
				GradientDrawable dataTypeContainerBackground = (GradientDrawable)dataTypeContainer.getBackground();
				
				TextView amountUsed = (TextView)legendView.findViewById( R.id.amount_used );	
				TextView unit = (TextView)legendView.findViewById( R.id.unit );	
				CustomTypeFaceButton selectorContainer = (CustomTypeFaceButton)legendView.findViewById( R.id.selector_container );
				
				// showUsage decides which container is visible. Only that container gets the click
				// listener below.
				highUsageContainer.setVisibility( showUsage ? View.VISIBLE : View.GONE );
				lowUsageContainer.setVisibility( showUsage ? View.GONE : View.VISIBLE );
				
				// Add the view
				rootLayout.addView(legendView);
				
				// Give each selector its own listener, so we can tell the client which one was clicked
				View.OnClickListener clickListener = new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// The flag is read at click time, so changing it after the rows are built
						// still takes effect.
						if( clickEnabled )
							listener.toggleSeries(series);
					}
				};
				
				selectorContainer.setOnClickListener(clickListener);
				
				if( showUsage )
					highUsageContainer.setOnClickListener(clickListener);
				else
					lowUsageContainer.setOnClickListener(clickListener);

				final BinaryUnitType unitType = BinaryUnitType.unitFor(series.getTotalUsage(listener.getFilter()));
					
				unit.setText(BinaryUnitType.getUnitLabel(getActivity(), unitType));
				
				// GiB and TiB amounts are parsed after turning a comma decimal separator into a
				// dot. Values of 100 or more are rounded half up to a whole number, e.g. "123.6"
				// becomes "124".
				if(unitType == BinaryUnitType.Gibibyte || unitType == BinaryUnitType.Tebibyte){		
					String value =  BinaryUnitType.formatWithUnit(getActivity(), series.getTotalUsage(listener.getFilter()), unitType, false);
					
					float valueFloat = Float.valueOf(value.replace(",", "."));
					
					if(valueFloat >= 100)
						value = String.valueOf((int) (valueFloat + 0.5));
					amountUsed.setText(value);
				}else{
					amountUsed.setText(BinaryUnitType.formatWithUnit(getActivity(), series.getTotalUsage(listener.getFilter()), unitType, false));
				}
					
				selectorContainer.setText(typeString);
					
				// Selected rows use the series colour. Unselected rows use the disabled colour on
				// the activity background.
				if(series.isEnabled())
				{
					lowUsageContainer.setBackgroundColor( colour );
					amountUsed.setTextColor( colour );
					unit.setTextColor( colour );
					dataTypeContainerBackground.setColor( colour );
					selectorContainer.setActivated(true);
				}
				else
				{
					lowUsageContainer.setBackgroundColor( getThemeAttributeValue(R.attr.activity_background) );
					amountUsed.setTextColor( getThemeAttributeValue(R.attr.color_disabled) );
					unit.setTextColor( getThemeAttributeValue(R.attr.color_disabled) );
					dataTypeContainerBackground.setColor( getThemeAttributeValue(R.attr.color_disabled) );
					selectorContainer.setActivated(false);
				}
			}
		}
	}
}

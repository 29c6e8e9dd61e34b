/*
 * Shows three editable alarm rows, two custom alarms and one daily alarm, each followed by a row
 * holding a data-disable checkbox, and writes changed rules back through the activity on pause.
 * bindRule fills a row from a rule, wireRow attaches listeners that flag a row as changed, and
 * saveRule turns the row's text, unit and checkbox into threshold, interval and disable settings.
 * A row's view tag is its change flag. The edit text's tag holds the chosen unit, Mebibyte or
 * Gibibyte, whose name is also stored as a preference for each rule.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.AlertRuleRemovalCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.CustomEditText;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.Logger;

/**Fragment editing the two custom alarms and the daily alarm of a plan.
 */
public final class AlarmsFragment extends BaseFragment {
	private Context 					context;
	
	private AlertRuleRemovalCallbacks 	listener;
	
	/**
	 * alarm1Rule also decides, through its plan's shared flag, whether the daily alarm's disable
	 * row may appear.
	 */
	public IAlertRule alarm1Rule;
	public IAlertRule alarm2Rule;
	public IAlertRule dailyAlarmRule;
    /**
     * When false, updateRowVisibility hides all three disable rows.
     */
    public boolean alarmsEnabled;
	
	private LinearLayout	rootLayout;
	public View customAlarm1Row;
	public View customAlarm2Row;
	public View dailyAlarmRow;
    public View rootView;

	/**
	 * Each disable row sits under the alarm row it belongs to and holds that alarm's checkbox.
	 */
	public View disableRow1;
	public View disableRow2;
	public View disableRow3;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	this.rootView = inflater.inflate(R.layout.linear_layout_vertical, container, false);
    	resources = this.getResources();
    	
        context = getActivity();
        
        final LayoutInflater localInflater = inflater;
        
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
        
        customAlarm1Row 	= RowViewFactory.createAlarmRow(context, R.string.PlansAndAlarms_Custom_Alarm1, localInflater);
        customAlarm2Row 	= RowViewFactory.createAlarmRow(context, R.string.PlansAndAlarms_Custom_Alarm2, localInflater);
        dailyAlarmRow 		= RowViewFactory.createAlarmRow(context, R.string.PlansAndAlarms_Custom_DailyAlarm, localInflater);        
        disableRow1			= RowViewFactory.createTextRow(context, R.string.PlansAndAlarms_Alarms_Disable, localInflater);
        disableRow2			= RowViewFactory.createTextRow(context, R.string.PlansAndAlarms_Alarms_Disable, localInflater);
        disableRow3			= RowViewFactory.createTextRow(context, R.string.PlansAndAlarms_Alarms_Disable, localInflater);
 
        rootLayout.addView(customAlarm1Row);
        rootLayout.addView(disableRow1);
        
        rootLayout.addView(customAlarm2Row);
        rootLayout.addView(disableRow2);
        
        rootLayout.addView(dailyAlarmRow);
        rootLayout.addView(disableRow3);
        
        // Runs before wiring, so the disable rows already match alarmsEnabled when the view is
        // returned.
        updateRowVisibility();
        
        // wireRow ends by clearing the change flag, so every row starts unchanged.
        wireRow(customAlarm1Row, disableRow1);
        wireRow(customAlarm2Row, disableRow2);
        wireRow(dailyAlarmRow, disableRow3);
        
        // Start invisible
        rootView.setVisibility(View.INVISIBLE);
        
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // With rootView null, updateRowVisibility does nothing until the view is created again.
        this.rootView = null;
    }
    
    public final void updateRowVisibility()
    {
        if (this.rootView != null)
        {
            disableRow1.setVisibility(alarmsEnabled ? View.VISIBLE : View.GONE);
            disableRow2.setVisibility(alarmsEnabled ? View.VISIBLE : View.GONE);
            disableRow3.setVisibility(alarmsEnabled ? View.VISIBLE : View.GONE);
            // For a shared plan the daily alarm's disable row stays hidden even when alarms are
            // enabled.
            if (alarm1Rule != null && alarm1Rule.getPlanConfig().getIsShared())
            {
                disableRow3.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
        	listener = (AlertRuleRemovalCallbacks) activity;
        } 
        catch (ClassCastException e) 
        {
            // Unlike AlarmsBaseFragment, a missing callback interface is rethrown here, so
            // attaching to such an activity fails immediately.
            throw new ClassCastException(activity.toString() + " must implement interface");
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Each call pairs a rule with its own rows. Only rows flagged as changed are written.
        saveRule(alarm1Rule, customAlarm1Row, disableRow1);
        saveRule(alarm2Rule, customAlarm2Row, disableRow2);
        saveRule(dailyAlarmRule, dailyAlarmRow, disableRow3);
    }
    
    private void saveRule(IAlertRule rule, View row, View disableRow) {
    	final View localRow 		= row;
    	final View localDisableRow 	= disableRow;
    	final IAlertRule localRule	= rule;
    	

    	// setRowActive sets the tag to true on a unit switch, a text edit or a checkbox toggle.
    	// The tag is cleared after binding and after saving.
    	boolean ruleHasChanged = localRow.getTag() != null;
    	
        if (ruleHasChanged)
    	{
    		final EditText editText = (EditText) localRow.findViewById(R.id.edit_text);
    		final CheckBox checkBox = (CheckBox) localDisableRow.findViewById(R.id.checkbox);
    		
    		// The unit comes from the tag that bindRule or a switch click put on the edit text.
    		// Its name is stored so that bindRule can show the same unit next time.
    		final BinaryUnitType unitType = (BinaryUnitType) editText.getTag();
    		putPreference(buildRuleKey(localRule), unitType.name());
    		
    		long threshold = 0;
			try 
			{
				// Empty text gives 0. Text that fails to parse also leaves 0 because the exception
				// is ignored, and a threshold of 0 disables the rule below. For example, "2" with
				// Gibibyte gives whatever byte count parseBytes returns, and the rule is enabled.
				threshold = TextUtils.isEmpty(editText.getText().toString()) ? 0 : 
		        	BinaryUnitType.parseBytes(editText.getText().toString(), unitType);
			} 
			catch (Exception e1) {}
    		
    		localRule.setEnabled(threshold > 0);
    		localRule.setThreshold(threshold);
    		localRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
    		localRule.setDisableData(checkBox.isChecked());
    		// The daily alarm always gets an interval of 1 of type Daily. The custom alarms copy
    		// their plan's interval count and type.
    		if (localRule == dailyAlarmRule) {
    			localRule.setInterval(1);
    			localRule.setIntervalType(IntervalTypeEnum.Daily);
    		}
    		else {
    			localRule.setInterval(localRule.getPlanConfig().getIntervalCount());
    			localRule.setIntervalType(localRule.getPlanConfig().getIntervalType());
    		}
    		
    		listener.saveAlertRule(rule);
    		
    		// Clearing the flag stops the next pause from saving the same row again.
    		setRowActive(row, false);
    	}
    }
    
    /**
     * Attaches the listeners for one alarm row and its disable row. The two switch texts choose
     * Mebibyte or Gibibyte, store the choice as the edit text's tag and restyle the pair. Typing,
     * a unit switch or a tap on the disable row each flag the alarm row as changed.
     */
    private void wireRow(View row, View disableRow) {
    	final View localRow 			= row;
    	final View localDisableRow 		= disableRow;
    	
    	final TextView switchText1 		= ((TextView) localRow.findViewById(R.id.switch_text_one));
    	final TextView switchText2 		= ((TextView) localRow.findViewById(R.id.switch_text_two));
    	
    	final CustomEditText editText 	= ((CustomEditText) localRow
    	        .findViewById(R.id.edit_text));
    	
    	final CheckBox checkBox 		= ((CheckBox) localDisableRow.findViewById(R.id.checkbox));
    	
    	switchText1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRowActive(localRow, true);
				editText.setTag(BinaryUnitType.Mebibyte);
	    		setSwitchSelected(localRow, R.id.switch_text_one, R.id.switch_text_two);
			}
    		
    	});
    	
    	switchText2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRowActive(localRow, true);
				editText.setTag(BinaryUnitType.Gibibyte);
	    		setSwitchSelected(localRow, R.id.switch_text_two, R.id.switch_text_one);
			}
    		
    	});
    	
    	editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                
                boolean handled = false;
                // Only the Done action is consumed: it hides the keyboard and drops focus. Any
                // other action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    editText.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });
    	
    	editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) 
			{
				// This also fires for programmatic setText, which is why bindRule clears the flag
				// after filling the text.
				setRowActive(localRow, true);
			}
    		
    	});
    	
    	View.OnClickListener checkBoxClickListener = new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				// A tap anywhere on the disable row flips the checkbox by hand and flags the alarm
				// row, because saveRule reads the checkbox state.
				checkBox.setChecked(!checkBox.isChecked());
				setRowActive(localRow, true);
			}
    		
    	};
    	localDisableRow.setOnClickListener(checkBoxClickListener);
	    
	    // Attaching the listeners does not count as a change.
	    setRowActive(row, false);
    }
    
    /**
     * A non-null tag means changed. saveRule only tests for null, so the value true carries no
     * further meaning.
     */
    private static void setRowActive(View row, boolean active) {
    	if (active) {
    		row.setTag(true);
    	}
    	else {
    		row.setTag(null);
    	}
    }
    
    /**
     * Fills one alarm row from rule, or blanks it when rule is null. A stored unit preference is
     * kept only when the threshold is at least one whole unit of that type; otherwise
     * BinaryUnitType.unitFor(threshold) picks the unit. The result is then narrowed to the two
     * switch choices. For example, a preference of Gibibyte with a threshold below Gibibyte.bytes
     * is dropped, and the unit is taken from unitFor instead.
     */
    public final void bindRule(IAlertRule rule, View row, View disableRow) {
    	View localRow 				= row;
    	View localDisableRow 		= disableRow;
    	
    	EditText editText 			= (EditText) localRow.findViewById(R.id.edit_text);
    	CheckBox checkBox 			= (CheckBox) localDisableRow.findViewById(R.id.checkbox);
    	
    	String unitTypeName 		=  null;
    	long threshold 				=  0;
    	boolean disableData 		= false;

        BinaryUnitType defaultUnitType = null;
    	
    	if (rule != null)
    	{
    		unitTypeName	 = getPreference(buildRuleKey(rule));
    		threshold 		 = rule.getThreshold();
    		disableData 	 = rule.getDisableData();
    		if (unitTypeName != null)
    		{
    		 // valueOf throws if the stored name is not a constant of the enum.
    		 defaultUnitType= BinaryUnitType.valueOf(unitTypeName);
    		 if (threshold < defaultUnitType.bytes)
    		 {
    			 defaultUnitType = null;
    		 }
    		}
    	}
    	
    	checkBox.setChecked(disableData);
    	
    	if (defaultUnitType == null){
        	defaultUnitType = BinaryUnitType.unitFor(threshold);
    	}
    	
    	// This relies on enum declaration order: any unit declared before Gibibyte becomes
    	// Mebibyte, and the rest become Gibibyte.
    	if (defaultUnitType.ordinal() < BinaryUnitType.Gibibyte.ordinal()) {
    		setSwitchSelected(localRow, R.id.switch_text_one, R.id.switch_text_two);
    		defaultUnitType = BinaryUnitType.Mebibyte;
    	}
    	else {
    		setSwitchSelected(localRow, R.id.switch_text_two, R.id.switch_text_one);
    		defaultUnitType = BinaryUnitType.Gibibyte;
    	}
    	editText.setTag(defaultUnitType);
    	
    	// A zero threshold shows an empty field, which saveRule reads back as 0.
    	if (threshold > 0)
    	{
    		editText.setText(BinaryUnitType.formatWithUnit(this.getActivity(), threshold, defaultUnitType, false));
    	}
    	else
    	{
    		editText.setText("");
    	}

    	// setText above triggered afterTextChanged and flagged the row. Clearing the flag keeps an
    	// unedited row from being saved on pause.
    	setRowActive(localRow, false);
    }
    
    /**
     * Builds "UnitType/" followed by the subscriber's getHashedIMSI value, the plan mode name and
     * the rule name, all separated by slashes. Each rule of each subscriber and plan mode
     * therefore keeps its own unit.
     */
    private static String buildRuleKey(IAlertRule alertRule) {
    	if ( alertRule == null ) Logger.error("AlarmsFragment", "alertRule is null!");
		return String.format("%s/%s", "UnitType", String.format("%s/%s/%s", alertRule.getPlanConfig().getSubscriber().getHashedIMSI(),
    			alertRule.getPlanConfig().getPlanModeType().name(), alertRule.getRuleName()));
    }
    
    /**
     * Passes the selected text first and the deselected one second to
     * ViewHelper.styleToggleButtons.
     */
    private static void setSwitchSelected(View row, int selectedId, int deselectedId) {
    	ViewHelper.styleToggleButtons((TextView)row.findViewById(selectedId), (TextView)row.findViewById(deselectedId));
    }
}

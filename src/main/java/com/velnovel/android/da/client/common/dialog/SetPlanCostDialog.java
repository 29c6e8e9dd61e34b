/*
 * Lets the user enter a total plan cost and choose a line count from 1 to 10, then reports the
 * per-line cost and the line count to the attached activity when Save is pressed. onCreate reads
 * the currency symbol, per-line cost and line count from the arguments written by newInstance and
 * picks the decimal format. onCreateDialog builds the views, fills the cost field with per-line
 * cost times line count and opens the soft keyboard after a short delay. A text watcher keeps the
 * currency symbol at the front of the field, and parseCost strips it off again wherever the amount
 * is read. updatePerLineCost uses parseCost to refresh the per-line preview after every edit or
 * line-count change.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.SimpleTextWatcher;
import com.velnovel.android.da.client.common.interfaces.SliderCallbacks;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;

import java.text.NumberFormat;
import java.util.Locale;

public final class SetPlanCostDialog extends BaseDialogFragment
		implements PopupMenu.OnMenuItemClickListener {
    /**
     * Put in front of the text in costInput and removed again by parseCost; its length also bounds
     * the spans and sizes the decimal filter.
     */
    String currencySymbol = "";
    protected SliderCallbacks planCostListener;
    EditText costInput;
    /**
     * A per-line amount taken from the arguments; the field shows it multiplied by lineCount.
     */
    private float planCost = 0;

    private IcomoonIconButton lineCountButton;
    /**
     * Read from the arguments; onCreateDialog raises zero or less to 1 before the value is ever
     * used as a divisor.
     */
    private int lineCount;

    private LayoutInflater inflater;
    private NumberFormat numberFormat;
    /**
     * 14 converted to pixels, used as the absolute text size of the currency symbol span.
     */
    private int costPadding;
    private TextView perLineCostText;
    private View perLineContainer;
    private Runnable showKeyboardRunnable;
    /**
     * Bound to the looper of the thread that constructs the fragment, which is where the delayed
     * keyboard runnable runs.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        inflater = getActivity().getLayoutInflater();
        numberFormat = NumberFormat.getNumberInstance();
        // Without grouping, 1234.5 is formatted as 1234.50 rather than 1,234.50. The grouped form
        // would turn into 1.234.50 when parseCost converts commas to dots.
        numberFormat.setGroupingUsed( false );

        costPadding = DimensionHelper.toPixels( getResources(), 14 );

        Bundle args = getArguments();
        if ( args.containsKey( "arg.currency.symbol" ) ) {
            currencySymbol = args.getString( "arg.currency.symbol" );
        }
        if ( args.containsKey( "arg.plan.cost" ) ) {
            planCost = args.getFloat( "arg.plan.cost" );
        }
        if ( args.containsKey( "arg.line.count" ) ) {
            lineCount = args.getInt( "arg.line.count" );
        }
        // Set the number of decimal places
        if ( planCost % 1 != 0 ) {
            // A fractional cost such as 12.5 (12.5 % 1 = 0.5) gets exactly two decimals; a whole
            // cost such as 12 keeps the default format and shows 12.
            numberFormat.setMaximumFractionDigits( 2 );
            numberFormat.setMinimumFractionDigits( 2 );
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        dialog = super.onCreateDialog( savedInstanceState );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

        dialog.setContentView( R.layout.dialog_set_plan_cost );
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT );
        View saveButton = dialog.findViewById( R.id.btn_save );
        saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if ( null != planCostListener ) {
                    // The field holds the total, so dividing by lineCount sends the per-line cost:
                    // 30 over 3 lines reports 10 and 3. With no listener the click does nothing
                    // and the dialog stays open.
                    planCostListener.onPlanCostSet( parseCost() / lineCount, lineCount );
                    dismiss();
                }
            }
        } );

        lineCountButton = (IcomoonIconButton) dialog.findViewById( R.id.line_count_dropdown );
        if ( lineCount <= 0 ) {
            lineCount = 1;
        }
        lineCountButton.setText( String.valueOf( lineCount ) );
        final PopupMenu lineCountMenu =
                new PopupMenu( getContext(), lineCountButton );
        // Item ids 1 to 10 are the line counts themselves, which onMenuItemClick reads back with
        // getItemId. The group id marks the items for its switch.
        for ( int i = 1; i <= 10; i++ ) {
            lineCountMenu.getMenu().add( R.id.line_count_dropdown, i, i, String.valueOf( i ) );
        }
        lineCountMenu.setOnMenuItemClickListener( this );
        lineCountButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lineCountMenu.show();
            }
        } );

        costInput = (EditText) dialog.findViewById( R.id.cost );
        costInput.setRawInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        final FragmentActivity activity = getActivity();
        costInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_DONE && activity != null ) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                    // The keyboard is showing while the user presses Done, so the toggle hides it.
                    // Returning true consumes the action so the default Done handling does not
                    // also run.
                    imm.toggleSoftInput( 0, 0 );
                    costInput.clearFocus();
                    return true;
                }
                return false;
            }
        } );
        ViewHelper.setDecimalFilter( costInput, currencySymbol.length() + 4 );
        // With no positive cost the field starts with only the symbol. Otherwise it shows the
        // total: with symbol '$', 12.5 per line and 2 lines, it shows '$25.00'.
        if ( planCost <= 0 ) {
            updateCostText( currencySymbol );
        } else {
            updateCostText( String.format( "%s%s", currencySymbol, numberFormat.format( planCost * lineCount ) ) );
        }
        costInput.addTextChangedListener( new SimpleTextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // If text doesn't match the current currency format, format it
                if ( s.length() == 0 || s.toString().indexOf( currencySymbol ) != 0 ) {
                    // updateCostText calls setText, which fires this watcher again; clearing the
                    // field gives '', which becomes '$', and the second call sees '$' at index 0
                    // and leaves it.
                    updateCostText( s.toString() );
                }
                updatePerLineCost();
            }
        } );

        showKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                inputMethodManager.showSoftInput( costInput, 0 );
            }
        };
        // The keyboard is shown 200 ms after the dialog is built; onDetach drops the post if the
        // fragment goes away first.
        handler.postDelayed( showKeyboardRunnable, 200 );

        perLineContainer = dialog.findViewById( R.id.per_line_container );
        perLineCostText = (TextView) dialog.findViewById( R.id.per_line_cost_text );
        // The setText calls above ran before the watcher was added, so the preview is filled here,
        // once both of its views have been looked up.
        updatePerLineCost();

        TextView costSymbol = (TextView) dialog.findViewById( R.id.cost_symbol );
        costSymbol.setText( currencySymbol );
        return dialog;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        try {
            planCostListener = (SliderCallbacks) activity;
        } catch ( ClassCastException e ) {
            // On a failed cast planCostListener stays null, and Save then does nothing.
            Log.w( "SetPlanCostDialog", "Activity must implement ISetPlanCostDialog!" );
        }
    }

    @Override
    public void onDetach() {
        if ( null != showKeyboardRunnable ) {
            // Removing every callback and message on handler also removes the keyboard runnable,
            // the only thing this class posts.
            handler.removeCallbacksAndMessages( null );
        }
        super.onDetach();
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {
        super.onDismiss( dialog );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Parses the cost from the <code>costInput</code> field to a float
     *
     * @return float value of the cost
     */
    private float parseCost() {
        float cost = 0;
        String value = costInput.getText().toString();

        // Every occurrence of the symbol is removed, not only the leading one.
        value = value.replace( currencySymbol, "" );  // Remove the currency symbol

        // Parse the text (change commas to decimals)
        try {
            // '$12,50' becomes '12.50' and parses to 12.5; text that still fails, such as an empty
            // field, yields the default 0.
            value = value.replace( ",", "." );
            cost = Float.parseFloat( value );
        } catch ( NumberFormatException e ) {
            // Use 0 as a default
        }

        return cost;
    }

    private void updateCostText( String input ) {
        // If they've typed the currencySymbol in the middle, move it to the start to prevent duplication
        int pos = input.indexOf( currencySymbol );
        // A symbol found later in the text is cut out and moved to the front, so '12$' becomes
        // '$12'. Text without the symbol gets it prefixed, and text already starting with it is
        // left unchanged.
        if ( pos > 0 ) {
            input = input.substring( 0, pos ) + input.substring( pos + currencySymbol.length() );
            input = currencySymbol + input;
        } else if ( pos == -1 ) {
            input = currencySymbol + input;
        }

        Spannable spannable = new SpannableStringBuilder( input );
        // Both spans cover only the symbol's characters, raising it and setting its size to
        // costPadding pixels.
        spannable.setSpan( new SuperscriptSpan(), 0, currencySymbol.length(), 0 );
        spannable.setSpan( new AbsoluteSizeSpan( costPadding ), 0, currencySymbol.length(), 0 );
        costInput.setText( spannable );
        // Puts the cursor after the last character so typing continues at the end of the rebuilt
        // text.
        Selection.setSelection( costInput.getText(), costInput.getText().length() );
    }

    @Override
    public boolean onMenuItemClick( MenuItem item ) {
        int groupId = item.getGroupId();
        switch ( groupId ) {
            case R.id.line_count_dropdown: {
                // The item id is the line count itself, as set when the menu was filled.
                lineCount = item.getItemId();
                lineCountButton.setText( String.valueOf( lineCount ) );
                updatePerLineCost();
                return true;
            }
        }
        return false;
    }

    /**
     * These keys must match the ones onCreate reads. A lineCount of 0 or less is shown as 1 once
     * the dialog is built.
     */
    public static BaseDialogFragment newInstance( float planCost, String currencySymbol, int lineCount ) {
        Bundle bundle = new Bundle();
        bundle.putString( "arg.currency.symbol", currencySymbol );
        bundle.putFloat( "arg.plan.cost", planCost );
        bundle.putInt( "arg.line.count", lineCount );
        return createWithOrientation( DialogType.SetPlanCostDialog, Configuration.ORIENTATION_PORTRAIT, bundle );
    }

    final void updatePerLineCost() {
        // Formatted in the default locale, so 25 over 2 lines shows '12.50', or '12,50' where the
        // locale uses a decimal comma.
        String perLine = String.format( Locale.getDefault(), "%.2f", parseCost() / lineCount );
        perLineCostText.setText( perLine );
        // The preview is hidden for one line, where the per-line cost equals the total.
        if ( lineCount == 1 ) {
            perLineContainer.setVisibility( View.GONE );
        } else {
            perLineContainer.setVisibility( View.VISIBLE );
        }
    }
}

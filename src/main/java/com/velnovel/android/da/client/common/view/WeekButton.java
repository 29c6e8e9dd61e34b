package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class WeekButton extends ToggleButton {
    
    /**
     * Static, so one value is shared by every WeekButton; LinearLayoutWithMaxWidth sets it during
     * its own measurement.
     */
    private static int suggestedWidth;
    
    public WeekButton(Context context) {
        super(context);
    }
    
    public WeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Sets the suggested width of the button.
     * @param width the suggested width in pixels (px)
     */
    public static void setSuggestedWidth(int width) {
        suggestedWidth = width;
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        
        // After normal measurement the longer side is cut to the shorter one unless the spec
        // checked below is EXACTLY; 40 wide by 60 high becomes 40 by 40. Zero sizes and squares
        // are left unchanged.
        if (measuredHeight > 0 && measuredWidth > 0) {
            // pick the shortest length and apply to the longer length dimension
            if (measuredWidth < measuredHeight) {
                // if the shortest wasn't forced to be a particular size...
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    measuredHeight = measuredWidth;
                }
            } else if (measuredHeight < measuredWidth) {
                // if the shortest wasn't forced to be a particular size...
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                    measuredWidth = measuredHeight;
                }
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}

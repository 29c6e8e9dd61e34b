/*
 * A plain View that caps its measured width at a pixel limit read from its first styleable
 * attribute, keeping the parent's measure mode and leaving height untouched.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.da.R;

public class MaxWidthView extends View {
    
    private final int maxWidth;
    
    public MaxWidthView(Context context) {
        super(context);
        maxWidth = 0;
    }

    public MaxWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MaxWidthView);
        // Without the attribute the cap is Integer.MAX_VALUE, which never falls below an offered
        // width, so nothing is clamped; the one-argument constructor sets 0, which also turns the
        // cap off.
        maxWidth = a.getDimensionPixelSize(
                0, Integer.MAX_VALUE);
        a.recycle();
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only a larger offered size is replaced: a cap of 300 with 480 offered becomes 300 in the
        // same mode, while 200 offered is left as is.
        if (maxWidth > 0 && maxWidth < widthSize) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

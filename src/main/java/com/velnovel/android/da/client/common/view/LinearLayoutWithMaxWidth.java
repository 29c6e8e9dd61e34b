/*
 * A LinearLayout that, on each measure pass, hands one seventh of the width offered by its parent
 * to WeekButton as a shared static suggested width, then measures as usual.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithMaxWidth extends LinearLayout {
    public LinearLayoutWithMaxWidth(Context context) {
        super(context);
    }

    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /* (non-Javadoc)
     * @see android.widget.LinearLayout#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder, so 720 px offered gives 102; the value is set
        // before super.onMeasure measures the children.
        WeekButton.setSuggestedWidth(layoutWidth / 7);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Legend item view that keeps a reference to the pie legend it belongs to,
 * so the legend's selection index can be set through this view.
 */
public class PieLegendView extends LinearLayout {
    /**
     * Must be assigned before setPagerIndex is called, because that method dereferences it without
     * a null check.
     */
    public PieLegend        pageHolder;
    public ImageView        legendIcon;

    public PieLegendView(Context context) {
        super(context);
    }

    public PieLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieLegendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the pie legend's selection index
     * @param i The selection index
     */
    public void setPagerIndex(int i) {
        this.pageHolder.selectedIndex = i;
    }

}

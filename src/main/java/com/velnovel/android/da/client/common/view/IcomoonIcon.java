package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows an icon: its text is a glyph string (the ic_* strings) drawn in the icon font.
 */
public class IcomoonIcon extends TextView {

    public IcomoonIcon(Context context) {
        super(context);
        CustomTextView.applyIconTypeface(this);
    }

    public IcomoonIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyIconTypeface(this);
    }

    public IcomoonIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomTextView.applyIconTypeface(this);
    }
}

package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose text is drawn in the icon font, so glyph strings show as icons.
 */
public class IcomoonIconButton extends Button {

    public IcomoonIconButton(Context context) {
        super(context);
        CustomTextView.applyIconTypeface(this);
    }

    public IcomoonIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyIconTypeface(this);
    }

    public IcomoonIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomTextView.applyIconTypeface(this);
    }
}

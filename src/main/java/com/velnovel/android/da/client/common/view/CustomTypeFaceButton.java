package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font.
 */
public class CustomTypeFaceButton extends Button {

    public CustomTypeFaceButton(Context context) {
        super(context);
        CustomTextView.applyTypeface(this);
    }

    public CustomTypeFaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyTypeface(this);
    }

    public CustomTypeFaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomTextView.applyTypeface(this);
    }
}

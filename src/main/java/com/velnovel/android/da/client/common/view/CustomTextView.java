package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;

/**
 * A TextView in the app's font: the medium weight for bold text, the regular weight otherwise.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        applyTypeface(this);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(this);
    }

    /**
     * Sets the app font on a text view, keeping the bold style set in its attributes.
     */
    static void applyTypeface(TextView view) {
        Typeface current = view.getTypeface();
        boolean bold = current != null && current.isBold();
        Typeface typeface = FontLoader.typefaceFor(view.getContext(), bold ? FontWeight.SemiBold : FontWeight.Regular);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    /**
     * Sets the icon font on a text view, so its text shows the icon glyphs.
     */
    static void applyIconTypeface(TextView view) {
        Typeface typeface = FontLoader.typefaceFor(view.getContext(), FontWeight.Icomoon);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }
}

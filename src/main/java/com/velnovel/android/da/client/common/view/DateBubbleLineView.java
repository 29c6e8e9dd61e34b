/*
 * A view that draws nothing of its own and, on each draw, passes its measured width to an optional
 * delegate, so the delegate only learns the width after a layout pass has produced it.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.da.client.common.interfaces.DateBubbleLineDelegate;

public class DateBubbleLineView extends View {
    private DateBubbleLineDelegate delegate;

    public DateBubbleLineView(Context context) {
        super(context);
    }

    public DateBubbleLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateBubbleLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(DateBubbleLineDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no delegate set, drawing does only the base View work. The callback runs on every
        // draw, not only when the width changes.
        if (delegate != null) {
            delegate.onWidthMeasured(getMeasuredWidth());
        }
    }
}

/*
 * A text view that fills its whole area with an anti-aliased oval behind its text. The oval colour
 * comes from the DateBubbleView styleable attribute, or is red by default. Each constructor builds
 * the paint right after the superclass is set up, and onDraw paints the oval before the text.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velnovel.android.da.R;

public class DateBubbleView extends CustomTextView {
    private Paint paint;
    private RectF bounds;

    public DateBubbleView(Context context) {
        super(context);
        initPaint(null);
    }

    public DateBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    public DateBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(attrs);
    }

    private void initPaint(AttributeSet attrs) {
        int circleColour = Color.RED;
        if (attrs != null)
        {
            TypedArray attrsArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.DateBubbleView);
            // Index 0 is the first attribute of the DateBubbleView styleable. Red is used when it
            // is unset, and also when the code-only constructor passes null attributes.
            circleColour = attrsArray.getColor(0, Color.RED);
            attrsArray.recycle();
        }
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(circleColour);
        // The rectangle is reused and reset by onDraw each frame instead of being allocated per
        // draw.
        bounds = new RectF(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // For a 120x40 view the oval spans 0..120 by 0..40, so a view that is not square gives an
        // ellipse rather than a circle.
        bounds.set(0, 0, width, height);
        canvas.drawOval(bounds, paint);

        // The superclass draws after the oval, so the text ends up on top of it.
        super.onDraw(canvas);
    }
}

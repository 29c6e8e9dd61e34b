/*
 * Draws a filled, antialiased triangle with its apex at the top center and its base along the
 * bottom edge, rebuilding the path from the current size on every draw. The fill color comes from
 * the first styleable attribute when attributes are given, defaulting to red. setColor swaps the
 * paint color later and requests a redraw.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.da.R;

public class TriangleIndicatorView extends View {

    private Paint paint;
    private Path trianglePath;

    public TriangleIndicatorView(Context context) {
        super(context);
        initFromAttributes(null);
    }

    public TriangleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public TriangleIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(attrs);
    }

    /**
     * Shared by all constructors; the code-only constructor passes null, so that view starts red
     * and reads no attributes.
     */
    private void initFromAttributes(AttributeSet attrs) {
        int color = Color.RED;
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TriangleIndicatorView);
            color = a.getColor(0, Color.RED);
            a.recycle();
        }
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
        this.trianglePath = new Path();
    }

    /*
     * Methods
     */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // width / 2 is already integer division, so the rounding changes nothing: a width of 25
        // puts the apex at x 12.
        int halfWidth = Math.round(width / 2);
        // The path object is reused across draws, so it must be cleared or each frame would append
        // another triangle to the old outline.
        trianglePath.reset();
        trianglePath.moveTo(0, height);
        trianglePath.lineTo(halfWidth, 0);
        trianglePath.lineTo(width, height);
        trianglePath.lineTo(0, height);
        trianglePath.close();
        canvas.drawPath(trianglePath, paint);
    }

    /**
     * Sets the fill color of the triangle and redraws it.
     * @param color the fill color
     */
    public void setColor(int color) {
        this.paint.setColor(color);
        // Changing the paint alone does not schedule a draw, so invalidate makes the new color
        // appear.
        invalidate();
    }
}

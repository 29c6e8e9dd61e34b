package com.velnovel.android.da.client.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Locale;

/**
 * Sphere that reflects into itself circular bands of high opacity towards the center of
 * the sphere with low opacity towards the outer part of the sphere.
 */
public class RobotShineView extends View {

    private View selfView;

    private AnimationThread  animThread;
    private Context context;
    private Activity activity;

    /**
     * Used for synchronization, and to prevent unneeded rendering
     */
    private boolean needsRedraw = false;
    private boolean spinEnabled = false;

    private final int framesPerSecond = 60;

    /**
     * Delay between animation frames, in milliseconds
     */
    private final int frameDelay = (int)Math.ceil(1000 / 62.5);

    // Paints and shader
    private Paint paint;

    // Reference to the circular set of shapes that make up the surface
    // of the image, from which a gradient is created to represent a shine surface
    private Path shinePath = new Path();

    /**
     * Tessellated arcs that make up the shape of the shine band
     */
    private final int arcStepDegrees = 20;

    // Color range for the shine sphere
    private int highlightColor;
    private int transparentColor;

    // Center point and radius for rendering the shine
    private float centerX, centerY,radius;

    /** Speed of rotation, and latest rotation angle */
    private float rotationSpeed = 0.036f;
    /**
     * Advanced by rotationSpeed each frame; 0.036 degrees at 62.5 frames a second is about 2.25
     * degrees a second.
     */
    private float rotationAngle = 0f;


    /*
     * Constructors
     */

    /**
     * Initialize a Spinny Sphere
     * @param context App Context.
     */
    public RobotShineView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Initialize a Spinny Sphere using XML attributes
     * @param context App Context.
     * @param attrs Set of XML attributes to pass to View.
     */
    public RobotShineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotShineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /*
     * Private Methods
     */

    // Initialization method to reduce some repetitive code between constructors
    private void init(Context context) {
        // Save context
        this.selfView = this;
        this.context = context;

        // Set shine colors
        // and
        // initialize paints
        highlightColor = Color.argb(100, 255, 255, 255);
        transparentColor = Color.argb(0, 255, 255, 255);
        paint = new Paint();
        paint = new Paint();
        paint.setStyle(android.graphics.Paint.Style.FILL);
    }

    /**
     * Start the animation thread of the Spinny Sphere.
     */
    public final void start(Activity targetActivity) {
        this.activity = targetActivity;
        if (animThread == null) {
            animThread = new AnimationThread();
        }

        try {
            animThread.start();
        }
        // This happens when the start() method is called twice on the same thread;
        // since there's no method to determine whether the start()
        // method has been called or not, other than attempting to start it twice,
        // the exception is caught and logged
        catch (IllegalThreadStateException itse) {
            Log.w("RobotShineView", String.format(
                    Locale.US,
                    "IllegalThreadStateException: %s",
                    itse.getMessage()
                    ));
        }
    }

    /**
     * Stop rotating the Spinny Sphere.
     */
    public final void stop() {
        // Cleared before the interrupt so the loop condition fails even if the interrupt arrives
        // while the thread is not sleeping.
        activity = null;
        if (animThread != null)
            animThread.interrupt();
        // A Thread can run only once, so dropping it lets the next start create a fresh one.
        animThread = null;
    }

    private final class AnimationThread extends Thread {
        @Override
        public final void run() {
            // Runs until stop clears activity or interrupts the sleep. With nothing to spin or
            // redraw it only sleeps.
            while (activity != null)
                {
                // Necessary sentinel:
                // - rotation must be initiated by user
                // - or rerendering must have been flagged by some action within the control
                if (needsRedraw || spinEnabled)
                    {
                    if (spinEnabled)
                        {
                        rotationAngle += rotationSpeed;
                        // Normalize the angle
                        if (rotationAngle > 360.0f)
                            rotationAngle -= 360.0f;
                        }
                    // postInvalidate is required because this runs off the UI thread.
                    postInvalidate();
                    }
                try
                    {
                    sleep(frameDelay);
                    } catch (InterruptedException e)
                    {
                    break;
                    }
                }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Rotating about the center spins the wedges in place without moving the gradient's
        // center.
        canvas.rotate(rotationAngle,centerX,centerY);
        canvas.drawPath(shinePath, paint);
        canvas.restore();

        // Set to false in all cases after a redraw, so as to prevent further re-renderings unless other processes modify this value
        this.needsRedraw = false;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY size is kept; otherwise the smaller of the two sizes is used, so AT_MOST 300
        // by 200 measures 200 by 200.
        int wSpec = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpec = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int dWidth;
        if (wSpec == MeasureSpec.EXACTLY)
            dWidth = wSize;
        else
            dWidth = Math.min(hSize, wSize);

        int dHeight;
        if (hSpec == MeasureSpec.EXACTLY)
            dHeight = hSize;
        else
            dHeight = Math.min(hSize, wSize);

        setMeasuredDimension(dWidth, dHeight);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int prevWidth, int prevHeight) {
        super.onSizeChanged(newWidth, newHeight, prevWidth, prevHeight);
        shinePath.reset();
        // Radius is half the smaller side, so the circle fits inside a non-square view.
        radius = Math.min(newWidth, newHeight) / 2.0f;
        centerX = newWidth / 2;
        centerY = newHeight / 2;

        // Tessellate arcs and paths
        Path shinePath = this.shinePath;

        // Create a bounding rectangle for the circle
        RectF box = new RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
                );

        // Tessellate shine arc
        for (int degree = 0; degree < 360; degree += arcStepDegrees)
            {
            // Each pass starts at the center, and arcTo draws a line out to the arc, giving a
            // wedge that the fill closes. The 20-degree step with a 10-degree sweep yields 18
            // wedges separated by equal gaps.
            shinePath.moveTo(centerX, centerY);
            shinePath.arcTo(
                    box,
                    degree + 0.0f,
                    arcStepDegrees / 2.0f
                    );
            }

        // Create a shader to produce the contoured shine
        paint.setShader(new RadialGradient(
                centerX, centerY,
                radius,
                highlightColor, transparentColor,
                Shader.TileMode.CLAMP
                ));

        // Makes the animation loop post one frame for the new geometry even while spinning is off.
        this.needsRedraw = true;
    }

    public final void setRotationSpeed(float speed) {
        spinEnabled = true;
        // Any call, including one with zero speed, turns spinning on; this class never turns it
        // off again.
        this.rotationSpeed = speed;
    }
}

/*
 * Draws an animated face in a View: in normal mode a filled path with two eyes and a mouth,
 * otherwise centered text or an expression bitmap, with a grid bitmap drawn over it. onSizeChanged
 * derives all geometry from the view size, and onDraw picks a rendering branch by animationType,
 * applying a Matrix built from fields that ValueAnimator listeners write. The public show and
 * start methods either switch content at once or store it in pendingMode, pendingText or
 * pendingBitmap and post a Runnable that starts an animator chain; the chain swaps the pending
 * content in partway through and clears animating at its end. A RedrawThread, while running, loops
 * as long as activity is non-null, randomly closes and reopens the eyes in normal mode, and calls
 * postInvalidate while needsRedraw or animating is set. These flags are plain fields shared by
 * that thread and the looper thread that runs the animators and onDraw.
 */
package com.velnovel.android.da.client.common.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.animation.CancelAwareAnimatorListener;
import com.velnovel.android.da.client.common.interfaces.EmptyMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RobotFaceView extends View implements AnimatorUpdateListener
{
	private final int sizeHint = 60;
	/**
	 * 1000 / 60 is integer division, giving 16 before ceil, so frameDelay is 16 ms; RedrawThread
	 * sleeps this long per loop and randomDelay divides by it.
	 */
	private final int frameDelay = (int)Math.ceil(1000 / 60);

	/**
	 * drawFace branches on these: NORMAL draws currentPath, TEXT draws currentText and
	 * ANIMATED_BMP draws faceBitmap.
	 */
	public static final class FACE_DISPLAY_MODE
	{
		public static final int NORMAL = 1;
		public static final int TEXT = 2;
		public static final int ANIMATED_BMP = 3;
	}
	/**
	 * NONE means a plain draw; each other value selects an onDraw branch and a runnable in
	 * postAnimation, and getRandomAnimationType returns only 1 to 3.
	 */
	public static final class FACE_ANIMATION_TYPE
	{
		public static final int NONE = 0;
		public static final int SCALE_FLOW = 1;
		public static final int EYEBROW_BOUNCE = 2;
		public static final int DROP_UP = 3;
	}

	/**
	 * Evaluates to 300, which matches the right eyelid animator's duration, whose end hook ends
	 * the eyebrow animation.
	 */
	private static final int eyebrowDuration = Math.max(Math.max(150,300),200);

	private int primaryColor;
	private int secondaryColor;

	private Handler handler;
	private Random random;
	private List<Animator> animators;

	private Context context;
	private View selfView;
	public Activity activity;
	public EmptyMarker callback;
	public RedrawThread animationThread;
	/**
	 * Set by listeners and content changes, cleared at the end of onDraw; RedrawThread keeps
	 * invalidating while this or animating is true.
	 */
	boolean needsRedraw = false;
	/**
	 * True from postAnimation until the last animator of a chain ends or reset runs; the show and
	 * start methods return 0 and do nothing while it is set.
	 */
	public boolean animating = false;
	boolean leftEyeBlinking;
	boolean rightEyeBlinking;
	/**
	 * Range 0 to 2, written by the eyelid animators; drawEyelid draws an upper arc for values up
	 * to 1 and a lower arc above 1.
	 */
	float leftEyelidLevel;
	float rightEyelidLevel;
	/**
	 * Set to 7% of the width in onSizeChanged; for w = 400 it is 28, so jitterX is drawn from
	 * [-14, 14).
	 */
	float jitterRange;

	private boolean eyesClosed = false;
	private boolean paused = false;
	private Path currentPath;
	private Paint bitmapPaint;
	private Paint clearPaint;
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint overlayPaint;
	private Paint textPaint;
	private Bitmap gridBitmap;
	/**
	 * Set in onSizeChanged; the grid, text and bitmap are all placed relative to this rectangle.
	 */
	RectF faceBounds = new RectF();
	Bitmap faceBitmap;
	/**
	 * Queued content that the animator chains copy into displayMode, currentText or faceBitmap at
	 * their swap point.
	 */
	Bitmap pendingBitmap;
	int displayMode = FACE_DISPLAY_MODE.NORMAL;
	int pendingMode = FACE_DISPLAY_MODE.NORMAL;
	/**
	 * Reset at the start of each onDraw, then built by the active branch and applied by drawFace.
	 */
	Matrix matrix = new Matrix();
	Path transformedPath = new Path();
	int animationType = FACE_ANIMATION_TYPE.NONE;

//----------
// Face feature data
//----------

	private Path clipPath = new Path();
	/**
	 * Both built in onSizeChanged; currentPath points at one of them and RedrawThread swaps it to
	 * blink.
	 */
	private Path openEyesPath = new Path();
	private Path closedEyesPath = new Path();
	/**
	 * Counts RedrawThread loops until the next blink decision; randomDelay(16) gives 500/16 = 31
	 * up to 2500/16 = 156 loops.
	 */
	private int frameCountdown = randomDelay(frameDelay);
	/**
	 * Seven bitmaps loaded in initialize; whichFace in the show methods indexes this array
	 * directly.
	 */
	private Bitmap[] expressions = new Bitmap[7];


//----------
// Text animation data
//----------
	String currentText = "";
	String pendingText;


//----------
// Blink animation data
//----------
	private RectF leftEyeBounds = new RectF();
	/**
	 * Both are set to the same rectangle in onSizeChanged; drawEyelid then overwrites their top
	 * and bottom each frame.
	 */
	private RectF rightEyeBounds = new RectF();


//----------
// Tilt animation data
//----------
	float jitterX = 1f;
	/**
	 * EYEBROW_BOUNCE uses these as pixel offsets; DROP_UP uses jitterY as a fraction of the face
	 * height.
	 */
	float jitterY = 1f;
	/**
	 * Chosen as 0 or 1 when a drop starts; 0 negates jitterY, so the face leaves upward and
	 * returns from below, while 1 leaves downward and returns from above.
	 */
	int tiltDirection = -1;

//----------
// Scale animation data
//----------
	Rect squashBounds = new Rect();
	float widthScale = 1f;
	float heightScale = 1f;
	/**
	 * True from the start of scale-out until scale-in starts; only then does onDraw draw the
	 * overlay and the horizontally scaled grid.
	 */
	boolean squashing = false;
	Rect drawBounds = new Rect();
	/**
	 * Chosen as 0 or 1 when an eyelid animator starts; 1 uses the animated value as is, 0 uses 2
	 * minus it, so the lid sweeps the other way.
	 */
	int leftEyeDirection = -1;
	int rightEyeDirection = -1;

//----------
// Constructors
//----------
	public RobotFaceView(Context context)
	{
		super(context);
		initialize(context);
	}

	public RobotFaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public RobotFaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Shared by all constructors; loads bitmaps, builds paints and wires the three animator chains
	 * with their runnables.
	 */
	private void initialize(Context context)
	{
		selfView = this;
		this.context = context;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// Canvas.clipPath, used by the animated onDraw branches, is not supported on
			// hardware-accelerated canvases before API 18, so a software layer is used there.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.primaryColor = Color.argb(255, 23, 104, 125);
		// Same color as primaryColor with alpha 180, used for the eyelid strokes.
		this.secondaryColor = Color.argb(180, 23, 104, 125);

//----------
// Drawing properties
//----------

		bitmapPaint = new Paint();
		clearPaint = new Paint();
		clearPaint.setColor(Color.TRANSPARENT);
		// CLEAR mode erases every pixel the paint covers instead of painting over it.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(secondaryColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		// 7 dp converted to pixels for the current screen density.
		strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, this.context.getResources().getDisplayMetrics()));

		fillPaint = new Paint();
		fillPaint.setColor(primaryColor);
		fillPaint.setStyle(Paint.Style.FILL);

		overlayPaint = new Paint();
		overlayPaint.setColor(primaryColor);
		overlayPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(primaryColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.context.getResources().getDisplayMetrics()));

//----------
// Add bitmap drawing properties as necessary
//----------

		expressions[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_satisfied);
		expressions[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_happy_tears);
		expressions[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_big_laugh);
		expressions[4] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_weird_laugh);
		expressions[5] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_blush);
		expressions[3] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_natural_smile);
		expressions[6] = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_face_dizzy);

		gridBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.robot_grid_trim);
		faceBitmap = expressions[3];


//----------
// Setup handlers
//----------

		animators = new ArrayList<Animator>();
		// The no-argument Handler binds to the looper of the thread constructing the view, so the
		// posted runnables, and the animators they start, run there.
		handler = new Handler();


//----------
// Setup animations
//----------

		// Eyebrows
		final ValueAnimator leftEyeLidAnimator = ValueAnimator.ofFloat(0, 2);
		final ValueAnimator rightEyeLidAnimator = ValueAnimator.ofFloat(0, 2);
		final ValueAnimator textFadeInAnimator = ValueAnimator.ofFloat(0, 1);

		// Every animator is registered here so reset can cancel whichever ones are started.
		animators.add(leftEyeLidAnimator);
		animators.add(rightEyeLidAnimator);
		animators.add(textFadeInAnimator);

		leftEyeLidAnimator.setDuration(150);
		leftEyeLidAnimator.setInterpolator(new BounceInterpolator());
		leftEyeLidAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				// Example: an animated value of 0.5 gives a level of 0.5 (upper arc) when the
				// direction is 1 and 1.5 (lower arc) when it is 0.
				leftEyelidLevel = leftEyeDirection == 1 ? ((Float)animation.getAnimatedValue()).floatValue() : 2 - ((Float)animation.getAnimatedValue()).floatValue();
			}
		});
		leftEyeLidAnimator.addListener(new CancelAwareAnimatorListener()
		{
			@Override
			public final void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				// randomInt(0, 1) returns only 0 or 1, so the direction is an even coin flip.
				leftEyeDirection = randomInt(0, 1) == 0 ? 0 : 1;
				leftEyeBlinking = true;
			}

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				leftEyeBlinking = false;
				needsRedraw = true;
			}
		});

		// Twice as long as the left lid, so this animator finishes last and its end hook ends the
		// whole eyebrow animation.
		rightEyeLidAnimator.setDuration(300);
		rightEyeLidAnimator.setInterpolator(new BounceInterpolator());
		rightEyeLidAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				rightEyelidLevel = rightEyeDirection == 1 ? ((Float) animation.getAnimatedValue()).floatValue() : 2 - ((Float) animation.getAnimatedValue()).floatValue();
			}
		});
		rightEyeLidAnimator.addListener(new CancelAwareAnimatorListener()
		{
			@Override
			public final void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				rightEyeDirection = randomInt(0, 1) == 0 ? 0 : 1;
				rightEyeBlinking = true;
			}

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				rightEyeBlinking = false;
				animating = false;
				animationType = FACE_ANIMATION_TYPE.NONE;
				needsRedraw = true;
			}
		});

		// Horizontal jitter while the face content switches
		textFadeInAnimator.setDuration(100);
		textFadeInAnimator.setStartDelay(100);
		textFadeInAnimator.addListener(new CancelAwareAnimatorListener()
		{

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				// Reset value before entering new mode
				super.onAnimationEndWithoutCancel(animation);
				// Zeroing both offsets stops onDraw from shifting the new content.
				jitterX = 0;
				jitterY = 0;

				// The NORMAL case needs no copy because currentPath still holds the eye path.
				displayMode = pendingMode;
				switch (displayMode)
				{
					case FACE_DISPLAY_MODE.TEXT:
						currentText = pendingText;
						break;

					case FACE_DISPLAY_MODE.ANIMATED_BMP:
						faceBitmap = pendingBitmap;
						break;
				}
				needsRedraw = true;
			}
		});
		textFadeInAnimator.addUpdateListener(new AnimatorUpdateListener()
		{
			@Override
			public final void onAnimationUpdate(ValueAnimator animation)
			{
				// jitterRange * -0.5 + random * jitterRange spreads the offset evenly around zero.
				jitterX = (float)(jitterRange * -0.5 + (Math.random() * jitterRange));
			}
		});

		// Animation runnable
		this.eyebrowRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				animationType = FACE_ANIMATION_TYPE.EYEBROW_BOUNCE;
				animating = true;
				textFadeInAnimator.start();
				leftEyeLidAnimator.start();
				rightEyeLidAnimator.start();
			}
		};


//----------
// Scale animation
//----------
		final ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1, 0);
		final ValueAnimator scaleOutAnimator = ValueAnimator.ofFloat(1, 0);
		final ValueAnimator scaleInAnimator = ValueAnimator.ofFloat(0, 1);

		animators.add(fadeOutAnimator);
		animators.add(scaleOutAnimator);
		animators.add(scaleInAnimator);

		scaleOutAnimator.setDuration(250);
		scaleOutAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
		scaleOutAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				heightScale = ((Float)animation.getAnimatedValue()).floatValue();
			}
		});
		scaleOutAnimator.addListener(new CancelAwareAnimatorListener()
		{
			private boolean pending = false;
			@Override
			public final void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				squashing = true;
				// Width is reset to 1 so the first phase shrinks only the height.
				widthScale = 1f;
				leftEyeDirection = randomInt(0, 1) == 0 ? 0 : 1;
				leftEyeBlinking = true;
			}

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				// Each phase starts the next one from its end hook, so the phases run strictly in
				// sequence.
				fadeOutAnimator.start();
			}
		});


		fadeOutAnimator.setDuration(200);
		fadeOutAnimator.setStartDelay(50);
		fadeOutAnimator.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				widthScale = ((Float)animation.getAnimatedValue()).floatValue();
			}
		});
		fadeOutAnimator.addListener(new CancelAwareAnimatorListener()
		{
			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				scaleInAnimator.start();
			}
		});

		scaleInAnimator.setStartDelay(500);
		scaleInAnimator.setDuration(300);
		scaleInAnimator.setInterpolator(new OvershootInterpolator());
		scaleInAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				// OvershootInterpolator makes both scales pass slightly above 1 before settling on
				// 1.
				widthScale = heightScale = ((Float)animation.getAnimatedValue()).floatValue();
			}
		});
		scaleInAnimator.addListener(new CancelAwareAnimatorListener()
		{
			@Override
			public final void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				// The swap happens while the face is at zero size, so the content change is not
				// seen.
				displayMode = pendingMode;
				switch (displayMode)
				{
					case FACE_DISPLAY_MODE.TEXT:
						currentText = pendingText;
						break;

					case FACE_DISPLAY_MODE.ANIMATED_BMP:
						faceBitmap = pendingBitmap;
						break;
				}
				// With squashing false, onDraw draws the grid at faceBounds again.
				squashing = false;
			}

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				animating = false;
				animationType = FACE_ANIMATION_TYPE.NONE;
			}
		});

		// Animation runnable
		this.scaleRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				animationType = FACE_ANIMATION_TYPE.SCALE_FLOW;
				animating = true;
				// Copies faceBounds into the integer rectangles before the first frame draws them.
				faceBounds.round(squashBounds);

				// when we squash, make the draw bounds match the squash bounds
				// so the grid doesn't jump around
				faceBounds.round(drawBounds);
				scaleOutAnimator.start();
			}
		};


//----------
// Drop animation
//----------
		final ValueAnimator jitterOutAnimator = ValueAnimator.ofFloat(0,1);
		final ValueAnimator jitterInAnimator = ValueAnimator.ofFloat(-1,0);

		animators.add(jitterOutAnimator);
		animators.add(jitterInAnimator);

		jitterOutAnimator.setDuration(200);
		jitterOutAnimator.setInterpolator(new AccelerateInterpolator());
		jitterOutAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				// jitterY is a fraction of the face height, and onDraw translates by height *
				// jitterY.
				jitterY = ((Float)animation.getAnimatedValue()).floatValue();

				if(tiltDirection == 0)
					jitterY *= -1;

			}
		});
		jitterOutAnimator.addListener(new CancelAwareAnimatorListener()
		{
			@Override
			public final void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				tiltDirection = randomInt(0, 1) == 0 ? 0 : 1;
			}

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				jitterInAnimator.start();
			}
		});

		jitterInAnimator.setDuration(300);
		jitterInAnimator.setStartDelay(50);
		jitterInAnimator.setInterpolator(new OvershootInterpolator());
		jitterInAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
            public final void onAnimationUpdate(ValueAnimator animation)
			{
				jitterY = ((Float)animation.getAnimatedValue()).floatValue();

				if(tiltDirection == 0)
					jitterY *= -1;
			}
		});
		jitterInAnimator.addListener(new CancelAwareAnimatorListener()
		{
			@Override
			public final void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				// The swap happens with the face a full height away inside the clip, so the
				// content change is not seen.
				displayMode = pendingMode;
				switch (displayMode)
				{
					case FACE_DISPLAY_MODE.TEXT:
						currentText = pendingText;
						break;

					case FACE_DISPLAY_MODE.ANIMATED_BMP:
						faceBitmap = pendingBitmap;
						break;
				}
			}

			@Override
			public final void onAnimationEndWithoutCancel(Animator animation)
			{
				super.onAnimationEndWithoutCancel(animation);
				animating = false;
				animationType = FACE_ANIMATION_TYPE.NONE;
			}
		});

		// Animation runnable
		this.dropRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				animationType = FACE_ANIMATION_TYPE.DROP_UP;
				animating = true;

				// when we jitter, make the draw bounds match the squash bounds
				// so the grid doesn't jump around
				faceBounds.round(drawBounds);
				jitterOutAnimator.start();
			}
		};

	}


	/**
	 * Cancels any running animation, clears activity so the RedrawThread loop ends at its next
	 * check, and interrupts it so a pending sleep ends at once.
	 */
	public final void release()
	{
		if (animating) { reset(); }
		this.activity = null;
		if (animationThread != null) { animationThread.interrupt(); }
		this.animationThread = null;
		this.callback = null;
	}


//----------
// Drawing & Layout
//----------
	@Override
    protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Each frame starts from identity so transforms from earlier frames do not accumulate.
		matrix.reset();

		switch (animationType){
			case FACE_ANIMATION_TYPE.NONE:
				drawFace(canvas);
				canvas.drawBitmap(gridBitmap, null, faceBounds, bitmapPaint);
				break;
			case FACE_ANIMATION_TYPE.SCALE_FLOW:
			{
				// Limits the face and grid to the outline built in onSizeChanged.
				canvas.clipPath(clipPath);
				float targetHeight = faceBounds.height() * heightScale;
				// A floor of 4 px keeps the squashed band visible as heightScale nears 0.
				if(targetHeight < 4)
					targetHeight = 4;

				// Negative while shrinking; a face 200 px tall with heightScale 0.5 gives a target
				// of 100 and -50, so top moves down 50 and bottom up 50.
				float heightDifference = (targetHeight-faceBounds.height()) / 2f;
				float widthDifference = (faceBounds.width()*widthScale - faceBounds.width()) / 2f;

				squashBounds.left = (int)(faceBounds.left - widthDifference);
				squashBounds.top = (int)(faceBounds.top - heightDifference);
				squashBounds.right = (int)(faceBounds.right + widthDifference);
				squashBounds.bottom = (int)(faceBounds.bottom + heightDifference);
				// Overlay alpha rises as the height falls: heightScale 0.5 gives 127.
				overlayPaint.setAlpha((int)(255 * (1-heightScale)));

				// Only the horizontal edges follow the width scale; top and bottom keep the
				// faceBounds values rounded in scaleRunnable, so the grid narrows without changing
				// height.
				drawBounds.left = (int)(faceBounds.left - widthDifference);
				drawBounds.right = (int)(faceBounds.right + widthDifference);

				// Scales only vertically, about the face's vertical center; widthScale does not
				// reach the face matrix.
				matrix.postScale(1f, heightScale, 0f, faceBounds.top + (faceBounds.height()/2f));
				// The face is skipped once it is 8 px tall or less.
				if(targetHeight>8)
					drawFace(canvas);

				if(squashing)
				{
					canvas.drawRect(squashBounds, overlayPaint);
					canvas.drawBitmap(gridBitmap, null, drawBounds, bitmapPaint);
				}
				else
				{
					canvas.drawBitmap(gridBitmap, null, faceBounds, bitmapPaint);
				}

				break;
			}
			case FACE_ANIMATION_TYPE.EYEBROW_BOUNCE:
			{
				canvas.clipPath(clipPath);
				matrix.postTranslate(jitterX, jitterY);
				drawFace(canvas);

				drawEyelid(canvas, leftEyeBlinking, leftEyelidLevel, leftEyeBounds);
				drawEyelid(canvas, rightEyeBlinking, rightEyelidLevel, rightEyeBounds);
				canvas.drawBitmap(gridBitmap, null, faceBounds, bitmapPaint);
				break;
			}

			case FACE_ANIMATION_TYPE.DROP_UP:
			{
				canvas.clipPath(clipPath);
				// jitterY 1 moves the face down by one full face height, outside the clip.
				matrix.postTranslate(0,faceBounds.height()*jitterY);
				drawFace(canvas);
				canvas.drawBitmap(gridBitmap, null, faceBounds, bitmapPaint);
				break;
			}
		}

		// Cleared after drawing so RedrawThread stops invalidating unless something sets the flag
		// again.
		this.needsRedraw = false;
	}

	/**
	 * Mutates the given rectangle in place. For a face 200 px tall and a level of 0.5, the box
	 * runs from top + 50 to top + 100 and the upper half of that ellipse is drawn; 1.5 instead
	 * gives a box from the middle to middle + 50 and draws the lower half.
	 */
	private void drawEyelid(Canvas canvas, boolean animating, float animatedValue, RectF eyePath)
	{
		if(animating)
		{
			if(animatedValue<=1)
			{
				// select one-half of ellipse
				eyePath.top = faceBounds.top + (faceBounds.height()/2) * animatedValue;
				eyePath.bottom = faceBounds.top + faceBounds.height()/2;

				canvas.drawArc(eyePath, -180, 180, false, strokePaint);
			}
			else
			{
				eyePath.top = faceBounds.top + faceBounds.height()/2;
				eyePath.bottom = eyePath.top + (faceBounds.height()/2) * (animatedValue-1);

				canvas.drawArc(eyePath, 0, 180, false, strokePaint);
			}
		}
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		PointF topLeft = new PointF(percentOf(18.6f,w), percentOf(42.2f, h));
		PointF bottomRight = new PointF(percentOf(80.9f,w), percentOf(84.8f, h));

		faceBounds.set(topLeft.x,topLeft.y,bottomRight.x,bottomRight.y);

		faceBounds.round(squashBounds);
		faceBounds.round(drawBounds);

		// The eye boxes span from eyeLeftX to w - eyeLeftX horizontally and the full face height
		// vertically.
		float eyeLeftX = percentOf(17.5f, w);

		leftEyeBounds.set(eyeLeftX, faceBounds.top, w-eyeLeftX, faceBounds.bottom);
		rightEyeBounds.set(eyeLeftX, faceBounds.top, w-eyeLeftX, faceBounds.bottom);

		jitterRange = percentOf(7,w);

		float mouthY    = percentOf(51.1f, h);
		PointF mouthLeft      = new PointF(percentOf(36f, w), percentOf(39f, h));
		PointF mouthRight     = new PointF(percentOf(64f, w), percentOf(39f, h));
		PointF mouthCurve     = new PointF(percentOf(82.8f, w), percentOf(72.1f, h));
		PointF mouthCurve2    = new PointF(percentOf(75.6f, w), percentOf(85.1f, h));
		PointF mouthCurve3    = new PointF(percentOf(24.4f, w), percentOf(85.1f, h));
		PointF mouthCurve4    = new PointF(percentOf(16.7f, w), percentOf(72.1f, h));

		// Three cubic curves through the face's left edge, right edge and bottom center form the
		// clip outline used by the animated branches.
		clipPath.reset();

		clipPath.moveTo(faceBounds.left, mouthY);
		clipPath.cubicTo(mouthLeft.x,mouthLeft.y,mouthRight.x,mouthRight.y, faceBounds.right, mouthY);
		// w / 2 is integer division, so an odd width loses half a pixel at the bottom point.
		clipPath.cubicTo(mouthCurve.x, mouthCurve.y, mouthCurve2.x, mouthCurve2.y, w / 2, faceBounds.bottom);
		clipPath.cubicTo(mouthCurve3.x, mouthCurve3.y, mouthCurve4.x, mouthCurve4.y, faceBounds.left, mouthY);
		clipPath.close();

		float eyeTop = percentOf(54f, h);
		float eyeBottom = percentOf(66f, h);

		// For w = 400 the left oval spans x 132 to 166; the right oval uses the same offsets
		// mirrored about the center.
		float eyeLeftStart = (w / 2) - percentOf(17, w);
		float eyeLeftEnd = (w / 2) - percentOf(8.5f, w);

		float eyeRightStart = (w / 2) + percentOf(17, w);
		float eyeRightEnd = (w / 2) + percentOf(8.5f, w);

		openEyesPath.reset();
		openEyesPath.addOval(new RectF(eyeLeftStart, eyeTop, eyeLeftEnd, eyeBottom), Path.Direction.CW);
		openEyesPath.addOval(new RectF(eyeRightStart, eyeTop, eyeRightEnd, eyeBottom), Path.Direction.CW);

		// The mouth is appended to the same path, so one drawPath call draws eyes and mouth.
		buildMouthPath(openEyesPath, w, h);

		closedEyesPath.reset();
		buildMouthPath(closedEyesPath, w, h);
		// Closed eyes are bars 1% of h thick starting at the vertical middle of the eye ovals,
		// over the same x spans.
		float lineThickness = percentOf(1, h);
		float middle = eyeTop + ((eyeBottom - eyeTop) / 2f);
		float left_start = w / 2 - percentOf(17, w);
		float left_end = w / 2 - percentOf(8.5f, w);

		float right_start = w / 2 + percentOf(17, w);
		float right_end = w / 2 + percentOf(8.5f, w);

		closedEyesPath.addRect(left_start, middle, left_end, middle+lineThickness, Path.Direction.CW);
		closedEyesPath.addRect(right_start, middle, right_end, middle+lineThickness, Path.Direction.CW);

		// Every resize puts the face back to open eyes and requests a redraw.
		currentPath = openEyesPath;
		eyesClosed = false;
		needsRedraw = true;
	}

	/**
	 * Appends a closed mouth shape centered on w / 2 between 70.5% and 73% of h: two curves form
	 * the upper edge, dipping at the center, and two more form the lower edge.
	 */
	private static void buildMouthPath(Path path, int w, int h)
	{

		float middle   = w / 2;
		float mouthY   = percentOf(70.5f, h);
		float mouthLeftX  = percentOf(8.4f, w);
		float mouthLeftX2 = percentOf(7.1f, w);

		float mouthDipLeftX = percentOf(6.2f, w);
		float mouthDipY = percentOf(71.2f, h);

		float mouthBottomY = percentOf(73f, h);
		float mouthRightY = percentOf(70.8f, h);
		float mouthRightX2 = percentOf(7.1f, w);

		float mouthDipRightY = percentOf(71.2f, h);
		float mouthDipRightX = percentOf(6.2f, w);

		float mouthCurve = percentOf(72.2f, h);
		float mouthCurve2 = percentOf(73f, h);
		float mouthCurve3 = percentOf(8f, w);
		float mouthCurve4 = percentOf(5.8f, w);

		path.moveTo(middle - mouthLeftX, mouthY);
		path.cubicTo(middle - mouthLeftX2, mouthRightY, middle - mouthDipLeftX, mouthDipRightY, middle, mouthDipY);
		path.cubicTo(middle + mouthDipRightX, mouthDipRightY, middle + mouthRightX2, mouthRightY, middle+mouthLeftX, mouthY);

		path.cubicTo(middle + mouthCurve3, mouthCurve, middle + mouthCurve4, mouthCurve2, middle, mouthBottomY);

		path.cubicTo(middle - mouthCurve4, mouthCurve2, middle - mouthCurve3, mouthCurve, middle-mouthLeftX, mouthY);

		path.close();

	}

	/**
	 * Any animator that has this view as its update listener marks the face for redraw on the next
	 * RedrawThread loop.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		needsRedraw = true;
	}


//----------
// Randomizers
//----------
	private int randomDelay(int fpsdiv)
	{
		return randomInt(500,2500) / fpsdiv;
	}

	// percentOf(50%, 200) == 100
	private static float percentOf(float p, int f)
	{
		return (f * (p / 100f));
	}

	//range requires range.min <= range.max
	final int randomInt(int min, int max)
	{
		return getRandom().nextInt((max - min) + 1) + min;
	}



	/**
	 * Created lazily because the frameCountdown field initializer calls randomInt before
	 * initialize runs.
	 */
	private Random getRandom()
	{
		if(random == null)
		{
			random = new Random();
		}
		return random;
	}

//----------
// Handlers & Runnables
//----------

	private Runnable eyebrowRunnable;
	private Runnable dropRunnable;
	private Runnable scaleRunnable;
	/**
	 * Only the byte constructor is public; its argument is ignored.
	 */
	public final class RedrawThread extends Thread
	{
		private RedrawThread() { super(); }

		public RedrawThread(byte ignored) { this(); }

		@Override
		public final void run()
		{
			while(activity != null)
			{
				// Blinking happens only in NORMAL mode; other modes just forward redraw requests.
				if(displayMode == FACE_DISPLAY_MODE.NORMAL)
				{
					frameCountdown--;
					if (frameCountdown == 0)
					{
						// Eyes are closed, so reopen them and wait a new random delay.
						if (currentPath != openEyesPath)
						{
							currentPath = openEyesPath;
							eyesClosed = false;
							needsRedraw = true;
							frameCountdown = randomDelay(frameDelay);
						}
						else
						{
							// While the eyes are open, one value in four closes them for 12 loops,
							// about 192 ms; the other values set -1, which the next line replaces
							// with a new random delay.
							switch(randomInt(0,3))
							{
								case 0:

									currentPath = closedEyesPath;
									eyesClosed = true;
									needsRedraw = true;
									frameCountdown = 12;
									break;

								default:
									frameCountdown = -1;
									break;
							}

							if (frameCountdown < 0) { frameCountdown = randomDelay(frameDelay); }
						}
					}

				}

				// postInvalidate may be called from this background thread; it schedules onDraw on
				// the UI thread.
				if (needsRedraw || animating) { postInvalidate(); }

				try { sleep(frameDelay); }
				catch (InterruptedException exception)
				{
					// An interrupt, as sent by release, ends the loop.
					break;
				}
			}
		}
	}

//----------
// Methods
//----------
	public final void reset()
	{
		if(animating)
		{
			displayMode = pendingMode;
			switch (displayMode)
			{
				case FACE_DISPLAY_MODE.NORMAL:
					currentPath = openEyesPath;
					break;

				case FACE_DISPLAY_MODE.TEXT:
					currentText = pendingText;
					break;

				case FACE_DISPLAY_MODE.ANIMATED_BMP:
					faceBitmap = pendingBitmap;
					break;
			}

			for(Animator animator : animators)
			{
				if(animator.isStarted())
				{
					animator.cancel();
				}
			}

			animating = false;
			eyesClosed = false;
			animationType = FACE_ANIMATION_TYPE.NONE;
			needsRedraw = true;
		}
	}

	public final int startRandomAnimation()
	{
		return startAnimation(getRandomAnimationType());
	}

	/**
	 * Returns the animation length in ms, or 0 when refused (already animating or already in
	 * NORMAL mode) or when NONE switches to normal at once.
	 */
	public final int startAnimation(int animation)
    {
        if (animating || displayMode == FACE_DISPLAY_MODE.NORMAL) { return 0; }

        switch (animation)
        {
            case FACE_ANIMATION_TYPE.NONE:
            {
                displayMode = FACE_DISPLAY_MODE.NORMAL;
                needsRedraw = true;
                return 0;
            }

            default:
            {
                pendingMode = FACE_DISPLAY_MODE.NORMAL;
                return postAnimation(animation);
            }
        }
    }

	public final int showExpressionRandomly(int whichFace)
	{
		return showExpressionAnimated(whichFace, getRandomAnimationType());
	}

	/**
	 * whichFace indexes expressions directly, so any value outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException; returns the animation length in ms, or 0.
	 */
	public final int showExpressionAnimated(int whichFace, int animation)
	{
		if (animating) { return 0; }

		switch (animation)
		{
			case FACE_ANIMATION_TYPE.NONE:
			{
				displayMode = FACE_DISPLAY_MODE.ANIMATED_BMP;
				faceBitmap = expressions[whichFace];
				needsRedraw = true;
				return 0;
			}

			default:
			{
				pendingMode = FACE_DISPLAY_MODE.ANIMATED_BMP;
				pendingBitmap = expressions[whichFace];
				return postAnimation(animation);
			}
		}
	}

	public final int showText(String text)
	{
		return showTextAnimated(text, getRandomAnimationType());
	}

	/**
	 * Same flow as showExpressionAnimated, but queues text instead of a bitmap.
	 */
	public final int showTextAnimated(String text, int animation)
	{
		if (animating) { return 0; }

		switch (animation)
		{
			case FACE_ANIMATION_TYPE.NONE:
			{
				displayMode = FACE_DISPLAY_MODE.TEXT;
				currentText = text;
				needsRedraw = true;
				return 0;
			}

			default:
			{
				pendingMode = FACE_DISPLAY_MODE.TEXT;
				pendingText = text;
				return postAnimation(animation);
			}
		}
	}


	/**
	 * If the random index holds the bitmap now shown, it moves to the next index, wrapping: 6
	 * becomes 7, which is at least 7, so 0.
	 */
	public int getRandomFacialExpression()
	{
		int result = randomInt(0, expressions.length-1);
		if(expressions[result] == faceBitmap)
		{
			result++;
			if(result >= expressions.length)
				result = 0;
		}

		return result;
	}

	/**
	 * Returns 1 to 3 inclusive, never NONE.
	 */
	public int getRandomAnimationType()
	{
		return randomInt(FACE_ANIMATION_TYPE.SCALE_FLOW, FACE_ANIMATION_TYPE.DROP_UP);
	}

	/**
	 * Each mode applies the matrix differently: the path is transformed into transformedPath, text
	 * uses concat between save and restore so the transform is undone, and the bitmap gets a
	 * pre-translation.
	 */
	private void drawFace(Canvas canvas)
	{
		switch (displayMode)
		{
			case FACE_DISPLAY_MODE.NORMAL:
				currentPath.transform(matrix, transformedPath);
				canvas.drawPath(transformedPath, fillPaint);
				break;

			case FACE_DISPLAY_MODE.TEXT:
				canvas.save();
				canvas.concat(matrix);

				// Align.CENTER centers the text horizontally; the y value is the baseline, placed
				// at the face's vertical middle.
				canvas.drawText(currentText, faceBounds.left + faceBounds.width()/2f, faceBounds.top + faceBounds.height()/2f, textPaint);

				canvas.restore();
				break;

			case FACE_DISPLAY_MODE.ANIMATED_BMP:
				// preTranslate applies the move to faceBounds' top-left first, then the animation
				// transform; the bitmap is drawn at its own pixel size.
				matrix.preTranslate(faceBounds.left, faceBounds.top);
				canvas.drawBitmap(faceBitmap, matrix, bitmapPaint);
				break;
		}
	}

	/**
	 * Posts the runnable and sets animating at once, so another change made before the runnable
	 * runs on the handler's looper is refused. An unknown type posts nothing and returns 0.
	 */
	private int postAnimation(int animation)
    {
        // Stays 0 for an unknown type, so nothing is posted and animating stays unchanged.
        int duration = 0;

        switch (animation)
        {
            case FACE_ANIMATION_TYPE.EYEBROW_BOUNCE:
            {
                handler.post(eyebrowRunnable);
                duration = eyebrowDuration;
                break;
            }
            case FACE_ANIMATION_TYPE.SCALE_FLOW:
            {
                handler.post(scaleRunnable);
                duration = 1300;
                break;
            }
            case FACE_ANIMATION_TYPE.DROP_UP:
            {
                handler.post(dropRunnable);
                duration = 550;
                break;
            }
        }

        if (duration > 0) { animating = true; }

        return duration;
    }
}

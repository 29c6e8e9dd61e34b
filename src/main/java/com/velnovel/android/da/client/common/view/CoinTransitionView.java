package com.velnovel.android.da.client.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.LifecycleCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

import java.util.Random;

/**
 * An overlay that flies coins from a start point to a target point, both in window coordinates.
 * Each coin leaves from a random point within the start radius and curves through a random point
 * within the spread; the listener hears of each coin that arrives and of the last one.
 */
public class CoinTransitionView extends View {

    /** Coins flown by start(). */
    private static final int DEFAULT_COIN_COUNT = 15;

    /** Flight time of one coin in ms. */
    private static final int COIN_FLIGHT_DURATION = 700;

    /** Time between two coins leaving in ms. */
    private static final int COIN_LAUNCH_INTERVAL = 80;

    /** Coin radius in dp. */
    private static final float COIN_RADIUS_DP = 6.0f;

    private final Paint paint;
    private final Random random = new Random();
    private final int[] windowLocation = new int[2];

    private LifecycleCallbacks listener;
    private boolean initialized;
    private ValueAnimator animator;

    private float startX;
    private float startY;
    private float startRadius;
    private float endX;
    private float endY;
    private float spread;

    private int coinCount;
    private int arrivedCount;
    /** Per coin: start point and curve control point. */
    private float[][] coinPaths;
    private long elapsed;

    public CoinTransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RowViewFactory.resolveThemeAttribute(context, R.attr.color_text_highlight));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    /**
     * Sets the listener and the points of the transition; startTransition then flies the coins.
     */
    public void initialize(Context context, LifecycleCallbacks listener, int startX, int startY, int startRadius,
                           int endX, int endY, float spread) {
        this.listener = listener;
        this.startX = startX;
        this.startY = startY;
        this.startRadius = startRadius;
        this.endX = endX;
        this.endY = endY;
        this.spread = spread;
        this.initialized = true;
    }

    /**
     * Sets up the transition and flies the default number of coins at once.
     */
    public void start(Context context, LifecycleCallbacks listener, int startX, int startY, float startRadius,
                      int endX, int endY, float spread) {
        initialize(context, listener, startX, startY, 0, endX, endY, spread);
        this.startRadius = startRadius;
        startTransition(DEFAULT_COIN_COUNT, startX, startY);
    }

    /**
     * Flies coinCount coins from the given start point to the target point.
     */
    public void startTransition(int coinCount, int startX, int startY) {
        stop();
        this.startX = startX;
        this.startY = startY;
        this.coinCount = Math.max(0, coinCount);
        this.arrivedCount = 0;
        this.elapsed = 0;
        this.coinPaths = new float[this.coinCount][];
        for (int i = 0; i < this.coinCount; i++) {
            double startAngle = random.nextDouble() * 2 * Math.PI;
            double startDistance = random.nextDouble() * startRadius;
            double controlAngle = random.nextDouble() * 2 * Math.PI;
            double controlDistance = random.nextDouble() * spread;
            float fromX = (float) (startX + Math.cos(startAngle) * startDistance);
            float fromY = (float) (startY + Math.sin(startAngle) * startDistance);
            coinPaths[i] = new float[] {
                fromX,
                fromY,
                (float) (fromX + Math.cos(controlAngle) * controlDistance),
                (float) (fromY + Math.sin(controlAngle) * controlDistance)
            };
        }

        animator = ValueAnimator.ofInt(0, getAnimationDuration(this.coinCount));
        animator.setDuration(getAnimationDuration(this.coinCount));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onTimeElapsed((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    onTimeElapsed(getAnimationDuration(CoinTransitionView.this.coinCount));
                    coinPaths = null;
                    invalidate();
                    if (listener != null) {
                        listener.onTransitionFinished();
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * The time in ms from the first coin leaving to the last coin arriving.
     */
    public int getAnimationDuration(int coinCount) {
        return coinCount <= 0 ? 0 : (coinCount - 1) * COIN_LAUNCH_INTERVAL + COIN_FLIGHT_DURATION;
    }

    /**
     * Stops the coins without telling the listener.
     */
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        coinPaths = null;
        invalidate();
    }

    /**
     * Stops the coins and forgets the listener; the view must be initialized again.
     */
    public void release() {
        stop();
        listener = null;
        initialized = false;
    }

    private void onTimeElapsed(long time) {
        elapsed = time;
        // Coin i arrives at i * interval + flight.
        while (arrivedCount < coinCount
                && elapsed >= (long) arrivedCount * COIN_LAUNCH_INTERVAL + COIN_FLIGHT_DURATION) {
            arrivedCount++;
            if (listener != null) {
                listener.onCoinArrived();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[][] paths = coinPaths;
        if (paths == null) {
            return;
        }
        getLocationInWindow(windowLocation);
        float radius = COIN_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (int i = arrivedCount; i < paths.length; i++) {
            long flown = elapsed - (long) i * COIN_LAUNCH_INTERVAL;
            if (flown < 0) {
                break;
            }
            float t = Math.min(1.0f, flown / (float) COIN_FLIGHT_DURATION);
            float u = 1.0f - t;
            // Quadratic curve from the coin's start through its control point to the target.
            float x = u * u * paths[i][0] + 2 * u * t * paths[i][2] + t * t * endX;
            float y = u * u * paths[i][1] + 2 * u * t * paths[i][3] + t * t * endY;
            canvas.drawCircle(x - windowLocation[0], y - windowLocation[1], radius, paint);
        }
    }
}

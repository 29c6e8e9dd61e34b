/*
 * Explains Android usage access and sends the user to the system usage access settings screen.
 * onCreateDialog reads the remote popup version and builds one of three layouts in a ViewFlipper:
 * an intro page alone, an intro page that flips to an instructions page, or one combined page.
 * setupReveal waits for the screenshot container's first layout, then lays a FocusOverlayView over
 * it that dims everything except a circle centred on the demo switch. The reveal animation grows
 * that circle and then checks the switch. Every route to settings goes through
 * dismissClickListener, and onDismiss cancels the switch toggle still pending on the shared
 * handler.
 */
package com.velnovel.android.da.client.common.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.RemoteConfig;
import com.velnovel.android.da.common.util.Logger;

/**
 * Dialog to explain the Android Usage Access Settings to the user and ask them to enable it.
 */
public final class DataPermissionDialog extends BaseDialogFragment
{
    /* subclasses */
    /**
     * Overlay view that dims its area except for a focused circle.
     */
    final class FocusOverlayView extends View
    {
        /**
         * Draws into bitmap rather than the view's canvas, so the DST_OUT circle erases only the
         * overlay's own dim fill and not the pixels of the views behind it.
         */
        Canvas canvas;
        Paint paint;
        PointF focusPoint;
        /**
         * Sized once from the container's first measured size and never resized, so the overlay
         * keeps that size.
         */
        Bitmap bitmap;
        /**
         * Radius in pixels. It starts at 0, so no hole is cut until the reveal animation writes a
         * value.
         */
        float focusRadius;

        public FocusOverlayView(Context context, int width, int height, PointF focusPoint)
        {
            super(context);

            // ARGB_8888 keeps an alpha channel, which the erased circle needs in order to be
            // transparent.
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.bitmap);
            this.focusPoint = focusPoint;

            this.paint = new Paint();
            this.paint.setAntiAlias(false);
            // DST_OUT removes the destination wherever this paint draws, so drawing the circle
            // punches a transparent hole in the dim fill.
            this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            this.focusRadius = 0;
        }

        /**
         * Changes edge smoothing for the next draw only, so callers invalidate afterwards to see
         * the effect.
         */
        public void setAntiAlias(boolean aaEnabled)
        {
            this.paint.setAntiAlias(aaEnabled);
        }

        /* protected methods */
        @Override
        protected void onDraw(Canvas canvas)
        {
            // Clearing first is needed because drawColor blends over what is already there.
            // Without it, the translucent fill would stack and darken on every redraw.
            this.bitmap.eraseColor(0x0);

            // Black at alpha 0x33, which is 51 of 255, about 20% dimming.
            this.canvas.drawColor(0x33000000);
            this.canvas.drawCircle(this.focusPoint.x, this.focusPoint.y, this.focusRadius, this.paint);

            // The null paint copies the composed bitmap unchanged, hole included.
            canvas.drawBitmap(this.bitmap, 0, 0, null);
        }
    }

    /* fields */
    private LayoutInflater inflater;
    /**
     * Stays null until setupReveal's layout callback creates it on the container's first layout.
     */
    FocusOverlayView focusOverlay;
    /**
     * Its measured size fixes the circle's centre, and it is checked once the reveal finishes.
     */
    SwitchCompat revealSwitch;

    private RemoteConfig remoteConfig;
    private android.view.View.OnClickListener dismissClickListener;

    /**
     * Bound to the thread that constructs the fragment. It carries only the delayed switch toggle,
     * which onDismiss clears.
     */
    Handler handler = new Handler();


    /* public methods */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cached for onCreateDialog, which the fragment lifecycle runs after onCreate.
        this.inflater = getActivity().getLayoutInflater();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.dialog = super.onCreateDialog(savedInstanceState);

        this.remoteConfig = AppConfig.getConfig();

        // Android requires window features to be requested before setContentView.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.dialog_data_permission_root);
        // Full screen width; the height follows the page content.
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final ViewFlipper flipper = (ViewFlipper) this.dialog.findViewById(R.id.view_flipper);
        // Pages change only through showNext, and the slide animations apply then.
        flipper.setAutoStart(false);
        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));

        this.dismissClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Redirect to the App usage access settings.
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);

                // resolveActivity returns null when nothing handles the action, and the code then
                // targets the stock settings component by name.
                ComponentName cn = intent.resolveActivity(getActivity().getPackageManager());
                if (cn == null) {
                    intent = new Intent().setClassName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity");
                }

                // Tracking sits before the launch, so the event is recorded even when the launch
                // fails with one of the caught exceptions.
                try {
                    PageTracker.trackEvent(getActivity(), TrackingEvent.AppUsageAccessToSettings);

                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Logger.errorWithException("DataPermissionDialog", "Caught a ActivityNotFoundException. Can't start app usage settings activity: ", e);
                }
                catch (SecurityException e)
                {
                    Logger.errorWithException("DataPermissionDialog", "Caught a SecurityException. Can't start app usage settings activity: ", e);
                }

                // Runs whether or not the settings screen opened.
                DataPermissionDialog.this.dialog.dismiss();
            }
        };

        // Popup version 1 uses separate intro and instructions pages.
        if(remoteConfig.getUsagePermissionPopupVersion() == 1) {

            // Check if we want to skip the instructions modal.
            if(remoteConfig.getAppUsageAccessSkipSecondPopup()){
                // Intro page only: Enable goes straight to settings through dismissClickListener.
                View permissionLayout = this.inflater.inflate(R.layout.dialog_data_permission_intro, flipper, false);

                View btnEnable      = permissionLayout.findViewById(R.id.btn_permission);
                Button btnDecline   = (Button)permissionLayout.findViewById(R.id.btn_decline);

                btnEnable.setOnClickListener(this.dismissClickListener);

                btnDecline.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        DataPermissionDialog.this.dialog.dismiss();

                    }
                });

                flipper.addView(permissionLayout);

            }else{

                // Both pages are inflated up front and added in order, so showNext moves from
                // intro to instructions.
                View permissionLayout   = this.inflater.inflate(R.layout.dialog_data_permission_intro, flipper, false);
                View instructionsLayout = this.inflater.inflate(R.layout.dialog_data_permission_instructions, flipper, false);

                View btnEnable = permissionLayout.findViewById(R.id.btn_permission);
                Button btnDecline = (Button) permissionLayout.findViewById(R.id.btn_decline);
                Button btnGotIt = (Button) instructionsLayout.findViewById(R.id.btn_gotit);
                ViewGroup screenshotContainer = (ViewGroup) instructionsLayout.findViewById(R.id.screenshot_container);

                btnEnable.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Flips to instructions, then animates the overlay that
                        // setupReveal(screenshotContainer, false) created on first layout.
                        flipper.showNext();

                        // Starts transparent, so nothing shows during the fade's 1000 ms delay.
                        focusOverlay.setAlpha(0f);

                        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(focusOverlay, "alpha", 0f, 1f);
                        fadeInAnimator.setInterpolator(new DecelerateInterpolator());
                        fadeInAnimator.setStartDelay(1000);
                        fadeInAnimator.setDuration(300);

                        // Grows the radius from 0 to 160 px. Overshoot tension 0.8 carries it
                        // briefly past 160 before it settles.
                        ObjectAnimator revealAnimator = ObjectAnimator.ofFloat(focusOverlay, "focusRadius", 0, 160);
                        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Writing the animated value into the field and invalidating is
                                // what redraws the circle on each frame.
                                focusOverlay.focusRadius = (Float) animation.getAnimatedValue();
                                focusOverlay.invalidate();
                            }
                        });
                        revealAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);

                                // Edges are left unsmoothed while the circle grows, then smoothing
                                // is turned on and the view redrawn once it stops.
                                focusOverlay.setAntiAlias(false);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                focusOverlay.setAntiAlias(true);
                                focusOverlay.invalidate();
                            }
                        });
                        revealAnimator.setStartDelay(200);
                        revealAnimator.setDuration(600);
                        revealAnimator.setInterpolator(new OvershootInterpolator(0.8f));


                        AnimatorSet animatorSet = new AnimatorSet();
                        // Timeline from the tap: fade in at 1000–1300 ms, reveal at 1500–2100 ms,
                        // switch checked about 2200 ms.
                        animatorSet.playSequentially(fadeInAnimator, revealAnimator);
                        animatorSet.start();

                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // Posted on the shared handler so that onDismiss can cancel it if
                                // the dialog closes first.
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        revealSwitch.setChecked(true);
                                    }
                                }, 100);
                            }
                        });
                    }
                });

                btnDecline.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        DataPermissionDialog.this.dialog.dismiss();

                    }
                });

                // Both Got it and a tap on the screenshot open settings.
                btnGotIt.setOnClickListener(dismissClickListener);
                screenshotContainer.setOnClickListener(dismissClickListener);

                flipper.addView(permissionLayout);
                flipper.addView(instructionsLayout);

                // Set up the focus overlay once the container is laid out.
                setupReveal(screenshotContainer, false);
            }

        }else{

            // Find Views.
            View combinedLayout = this.inflater.inflate(R.layout.dialog_data_permission_combined, flipper, false);

            // Combined page: Enable and the screenshot both open settings, and setupReveal starts
            // the animation itself.
            View btnEnable = combinedLayout.findViewById(R.id.btn_permission);
            ViewGroup screenshotContainer = (ViewGroup) combinedLayout.findViewById(R.id.screenshot_container);

            btnEnable.setOnClickListener(dismissClickListener);
            screenshotContainer.setOnClickListener(dismissClickListener);

            flipper.addView(combinedLayout);

            // Set up the focus overlay once the container is laid out and start its animation.
            setupReveal(screenshotContainer, true);
        }

        return this.dialog;
    }

    // Adds the focus overlay over the container after layout and optionally starts the reveal animation.
    private void setupReveal(final ViewGroup container, final boolean startAnim){

        // Looked up before layout so the layout callback can read its measured size.
        this.revealSwitch = (SwitchCompat)container.findViewById(R.id.reveal_focus_point);

        // Measured sizes stay 0 until layout, so the overlay is built from the first global layout
        // pass.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Remove the layout listener.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removed on the first call so the callback runs once. Before API 16 the
                    // method had the older name.
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{

                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Built once, and only while the fragment is attached, since getResources and
                // getActivity need the activity.
                if(DataPermissionDialog.this.focusOverlay == null && getActivity() != null){

                    // Calculate the focus point based off the position of the switch, its dimensions and the margin inset.
                    float marginInset = getResources().getDimensionPixelSize(R.dimen.usage_access_dialog_icon_offset);
                    float topInset = DimensionHelper.toPixels(getResources(), 12);
                    float width = container.getMeasuredWidth();
                    float height = container.getMeasuredHeight();

                    // The centre sits inset from the bottom-right corner. For example, container
                    // 600×400, marginInset 24, switch 80×40, topInset 24 gives x = 600−(24+40) =
                    // 536 and y = 400−(24+20) = 356. Halving uses int division, so a width of 81
                    // halves to 40.
                    PointF maskCenterPoint = new PointF(width - (marginInset + (DataPermissionDialog.this.revealSwitch.getMeasuredWidth() / 2)), height - (topInset + (DataPermissionDialog.this.revealSwitch.getMeasuredHeight() / 2)));

                    DataPermissionDialog.this.focusOverlay = new FocusOverlayView(getActivity(), (int)container.getMeasuredWidth(), (int)container.getMeasuredHeight(), maskCenterPoint);

                    RelativeLayout.LayoutParams fol = new RelativeLayout.LayoutParams((int)width, (int)height);
                    fol.addRule(RelativeLayout.ALIGN_TOP);
                    DataPermissionDialog.this.focusOverlay.setLayoutParams(fol);
                    // Added as the last child, so it draws above the container's other children.
                    container.addView(DataPermissionDialog.this.focusOverlay);
                }

                // Only the combined layout animates here. The version 1 instructions page starts
                // the same sequence from its Enable button.
                if(startAnim) {

                    DataPermissionDialog.this.focusOverlay.setAlpha(0f);
                    ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(DataPermissionDialog.this.focusOverlay, "alpha", 0f, 1f);
                    fadeInAnimator.setInterpolator(new DecelerateInterpolator());
                    fadeInAnimator.setStartDelay(1000);
                    fadeInAnimator.setDuration(300);

                    ObjectAnimator revealAnimator = ObjectAnimator.ofFloat(DataPermissionDialog.this.focusOverlay, "focusRadius", 0, 160);
                    revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            DataPermissionDialog.this.focusOverlay.focusRadius = (Float) animation.getAnimatedValue();
                            DataPermissionDialog.this.focusOverlay.invalidate();
                        }
                    });
                    revealAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            DataPermissionDialog.this.focusOverlay.setAntiAlias(false);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            DataPermissionDialog.this.focusOverlay.setAntiAlias(true);
                            DataPermissionDialog.this.focusOverlay.invalidate();
                        }
                    });
                    revealAnimator.setStartDelay(200);
                    revealAnimator.setDuration(600);
                    revealAnimator.setInterpolator(new OvershootInterpolator(0.8f));


                    // Same timeline as the button path: fade at 1000–1300 ms, reveal at 1500–2100
                    // ms, switch checked about 100 ms after the set ends.
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playSequentially(fadeInAnimator, revealAnimator);
                    animatorSet.start();

                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DataPermissionDialog.this.revealSwitch.setChecked(true);
                                }
                            }, 100);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the pending setChecked, so the switch isn't touched after the dialog is gone.
        handler.removeCallbacksAndMessages(null);
    }
}

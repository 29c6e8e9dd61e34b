/*
 * Plays a looping three-step hand tutorial built from chained view animations. onCreateView hides
 * the first two hands and posts the first tap 500 ms later. playTapAnimation moves a hand, then
 * scales its green touch box; when the box finishes, step one hands off to step two, and step two
 * hands off to showMoveDownStep. The third step loops: it slides down, fades the hand on API 21
 * and newer, slides up, and 3000 ms later slides down again. Each step checks isVisible first, so
 * queued callbacks stop the chain once the fragment is no longer visible.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velnovel.android.da.R;

public final class XiaomiWhiteListTutorialFragment extends BaseFragment
{
    /**
     * Kept for updateHandVisibility, which does nothing while this is still null.
     */
    private View rootView;
    /**
     * The three step containers; playTapAnimation compares its argument with the first two by
     * reference to pick the step that follows.
     */
    View stepOneHand, stepTwoHand, stepThreeHand;

    /**
     * Runs one tap on a step container: it hides the green box, slides the hand toward the
     * top-left for 1000 ms, then scales the box in.
     */
    private void playTapAnimation(final View view){
        // Posted callbacks can fire after the fragment stops being visible; returning here ends
        // the whole chain.
        if(!isVisible()){ return; }
        view.findViewById(R.id.green_touch).setVisibility(View.GONE);
            Animation todownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.move_top_left);
            todownAnimation.setDuration(1000);
            view.findViewById(R.id.hand).startAnimation(todownAnimation);

            // Scale the box as the hand touches it
            Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
            // A 900 ms offset against the 1000 ms hand move makes the box start growing 100 ms
            // before the hand arrives.
            scaleAnimation.setStartOffset(900);
            view.findViewById(R.id.green_touch).startAnimation(scaleAnimation);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.findViewById(R.id.green_touch).setVisibility(View.VISIBLE);
                    // Restores full opacity on the container, which was set to 0 beforehand, so
                    // each hand appears only once its own step begins.
                    view.setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Step one leads to step two after 500 ms, and step two leads to the looping
                    // third step after 500 ms; any other view stops here.
                    if(view == stepOneHand){
                        stepTwoHand.setVisibility(View.VISIBLE);
                        stepTwoHand.setAlpha(0.0f);
                        stepTwoHand.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playTapAnimation(stepTwoHand);
                            }
                        }, 500);
                    }else if(view == stepTwoHand){
                        stepTwoHand.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Go to the final step
                                showMoveDownStep();
                            }
                        }, 500);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
    }

    /**
     * Slides the third hand down and holds it there through fill-after. At the end it fades the
     * hand first on API 21 and newer, or moves it straight back up on older versions.
     */
    private void showMoveDownStep(){
        if(!isVisible()){ return; }
        // Touchable hand shown, lock hidden; the down arrow is hidden on every call.
        updateHandVisibility(true, false);

        Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.move_down);
        slideDownAnimation.setFillAfter(true);
        stepThreeHand.startAnimation(slideDownAnimation);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                updateHandVisibility(true, false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    hideTouchHand();
                } else {
                    moveUpStep();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Called only on API 21 and newer, when the downward slide ends; it has no isVisible check of
     * its own, but moveUpStep, which it calls, does.
     */
    private void hideTouchHand(){
        Animation hideHandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.hide_animation);
        stepThreeHand.findViewById(R.id.touchable_hand).startAnimation(hideHandAnimation);
        // Fill-after is off, so the faded look is not held after the animation; the hand is set
        // GONE explicitly once it ends.
        hideHandAnimation.setFillAfter(false);
        hideHandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(final Animation animation)
            {
                stepThreeHand.findViewById(R.id.touchable_hand).setVisibility(View.GONE);
                moveUpStep();
            }

            @Override
            public void onAnimationRepeat(final Animation animation)
            {
            }
        });
    }

    private void moveUpStep(){
        if(!isVisible()){ return; }
        Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.move_up);
        slideUpAnimation.setFillAfter(true);
        stepThreeHand.startAnimation(slideUpAnimation);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While sliding up, the touchable hand is hidden and the orange lock is shown.
                updateHandVisibility(false, true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Post a delayed call to reset the animation after approximately 3s
                stepThreeHand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Restarts the down/up cycle; only the isVisible checks end this loop.
                        showMoveDownStep();
                    }
                }, 3000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.xiaomi_white_list_tutorial_fragment, container, false);

        // Each container holds its own hand and green_touch views, which playTapAnimation looks up
        // inside the container it is given.
        stepOneHand = rootView.findViewById(R.id.step_one_hand);
        stepTwoHand = rootView.findViewById(R.id.step_two_hand);
        stepThreeHand = rootView.findViewById(R.id.step_three_hand);

        // Hide the first two hands until their animations start
        stepOneHand.setAlpha(0.0f);
        stepTwoHand.setAlpha(0.0f);
        // Before any step runs, the touchable hand, lock and arrow all start invisible.
        updateHandVisibility(false, false);

        // Start the tap animation after half a second
        stepOneHand.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // isVisible is checked only when this runnable runs, 500 ms after it was posted,
                // not at creation.
                playTapAnimation(stepOneHand);
            }
        }, 500);

        // Use this fragment's custom view as the root view to be displayed
        return rootView;
    }

    /**
     * isLocked sets the touchable hand's visibility, and showLock sets the orange lock's.
     */
    private void updateHandVisibility(boolean isLocked, boolean showLock){
        if(rootView == null){ return; }
        rootView.findViewById(R.id.arrow_down).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.touchable_hand).setVisibility(isLocked ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.orange_lock).setVisibility(showLock ? View.VISIBLE : View.INVISIBLE);
    }
}

/*
 * Presents updated terms of use and a privacy policy for acceptance, using a paragraph with two
 * tappable web links, a checkbox and a continue button. Continue reports acceptance through
 * resetCallbacks only while the box is checked; otherwise it replays a horizontal shake of the
 * terms container. The host must be an UpdateTermsActivity, stored in onAttach, because
 * onCreateView uses it to build the image and the link spans before onViewCreated wires the
 * listeners and builds the shake.
 */
package com.velnovel.android.da.client.common.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.caverock.androidsvg.SVGImageView;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.UpdateTermsActivity;
import com.velnovel.android.da.client.common.interfaces.ResetCallbacks;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.utils.WebLinkSpan;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

public final class TermsFragment extends BaseFragment {

    AnimatorSet shakeAnimation;
    /**
     * Stays null when the host does not implement ResetCallbacks; continue then does nothing, even
     * with the box checked.
     */
    ResetCallbacks resetCallbacks;
    public CheckBox termsCheckBox;
    public CustomTypeFaceButton continueButton;
    View termsContainer;

    private View rootView;
    private ClickableSpan privacySpan;
    private ClickableSpan termsSpan;
    private UpdateTermsActivity hostActivity;
    private CustomTextView termsOfUse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.update_terms, container, false);

        continueButton = (CustomTypeFaceButton) rootView.findViewById(R.id.button_continue);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.pp_tou_cb);
        termsContainer = rootView.findViewById(R.id.terms_container);
        termsOfUse = (CustomTextView) rootView.findViewById(R.id.termsOfUse);

        // The app image is inserted at index 0 so it sits before the other children of the top
        // container.
        SVGImageView image = new SVGImageView(hostActivity);
        image.setImageAsset(getString(R.string.Svg_AppImage));
        ((ViewGroup) rootView.findViewById(R.id.top_container)).addView(image, 0);

        String termsOfUseString = getResources().getString(R.string.TermsOfUse);
        String privacyPolicyString = getResources().getString(R.string.PrivacyPolicy);

        String combinedMessage = String.format(getString(R.string.UpdateTos_RecentUpdatePleaseReview), termsOfUseString, privacyPolicyString);
        SpannableString spannableString = new SpannableString(combinedMessage);
        // indexOf finds the first occurrence of each title, so the formatted message must contain
        // both titles; otherwise the start is -1 and setSpan throws.
        int termsIndex = combinedMessage.indexOf(termsOfUseString);
        int privacyIndex = combinedMessage.indexOf(privacyPolicyString);

        // Spans are created once per fragment instance and reused when the view is recreated.
        if (privacySpan == null) {
            privacySpan = new WebLinkSpan(hostActivity, "http://www.app-vendor.example/privacy-policy/");
        }
        spannableString.setSpan(privacySpan, privacyIndex, privacyIndex + privacyPolicyString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        if (termsSpan == null) {
            termsSpan = new WebLinkSpan(hostActivity, "http://www.app-vendor.example/disclaimer/");
        }
        spannableString.setSpan(termsSpan, termsIndex, termsIndex + termsOfUseString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the clickable spans would render but would not receive taps.
        termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfUse.setText(spannableString);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsCheckBox.isChecked()) {
                    if (resetCallbacks != null) {
                        resetCallbacks.acceptTerms();
                    }
                } else {
                    // Cancelling first and clearing any view animation lets repeated taps restart
                    // the shake from its first step instead of overlapping runs.
                    shakeAnimation.cancel();
                    termsContainer.clearAnimation();
                    shakeAnimation.start();
                }
            }
        });

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The button fades to full opacity when checked and to 0.2 when unchecked,
                    // over 150 ms; its click handler runs in either state.
                    continueButton.animate().alpha(1f).setInterpolator(new DecelerateInterpolator(1.0f)).setDuration(150);
                } else {
                    continueButton.animate().alpha(0.2f).setInterpolator(new DecelerateInterpolator(1.0f)).setDuration(150);
                }
            }
        });

        View view1 = termsContainer;
        Interpolator i = new AccelerateDecelerateInterpolator();
        AnimatorSet composite = new AnimatorSet();
        ObjectAnimator[] animators = new ObjectAnimator[6];
        int distance = DimensionHelper.toPixels(resources, 20);

        ObjectAnimator oA;
        float y;
        // Six 50 ms steps are chained with play().before(), so they run one after another for 300
        // ms in total. Step k targets (1 - sin(k/5 * pi/2)) * distance, with odd steps negated:
        // about +1, -0.69, +0.41, -0.19 and +0.05 times distance, then 0.
        for (int offset = 0; offset <= 5; offset++) {
            if (offset < 5) {
                // alternating offsets that shrink towards 0
                y = (float) (1 - Math.sin(((float) offset / 5) / 2 * Math.PI)) * distance;

                if (offset % 2 != 0) {
                    y *= -1;
                }
            } else // settles back at 0 at the end
            {
                y = 0;
            }

            // Given a single value, each animator moves from the view's current translationX to y,
            // so the first step starts wherever the view already sits.
            oA = ObjectAnimator.ofFloat(view1, "translationX", y);
            oA.setDuration(50);
            oA.setInterpolator(i);
            animators[offset] = oA;
            if (offset > 0) {
                composite.play(animators[offset - 1]).before(animators[offset]);
            }
        }

        shakeAnimation = composite;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This is a direct cast, so a host that is not an UpdateTermsActivity throws
        // ClassCastException here, unlike the optional ResetCallbacks cast below.
        hostActivity = (UpdateTermsActivity) activity;

        try {
            resetCallbacks = (ResetCallbacks) activity;
        } catch (ClassCastException e) {
            // no callbacks
        }
    }
}

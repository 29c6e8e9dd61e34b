package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.BaseFragment;
import com.velnovel.android.da.client.common.interfaces.OnBoardingListener;

/**
 * Overlay of the plans overview holding the intro prompt that asks the user to set a plan. The
 * overlay itself takes no touches, so the page below stays usable; tapping the prompt dismisses
 * it. The host shows the prompt only while no plan is configured.
 */
public final class OnBoardingIntroFragment extends BaseFragment {

    private OnBoardingListener listener;

    private View prompt;

    /**
     * Kept so a visibility set before the view exists is applied when it is created.
     */
    private boolean promptVisible;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnBoardingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBoardingListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout overlay = new FrameLayout(getActivity());
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        prompt = inflater.inflate(R.layout.row_text, overlay, false);
        ((TextView) prompt.findViewById(R.id.title)).setText(R.string.Widget_NoPlanSet);
        TextView description = (TextView) prompt.findViewById(R.id.description);
        description.setText(R.string.OnBoarding_SetMobilePlan);
        description.setVisibility(View.VISIBLE);
        prompt.setBackgroundColor(getThemeAttributeValue(R.attr.activity_background));
        prompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.dismissIntroPrompt();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        overlay.addView(prompt, params);

        rootView = overlay;
        return overlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prompt.setVisibility(promptVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The prompt view, for the host to hide.
     */
    public View getPrompt() {
        return prompt;
    }

    public void setPromptVisible(boolean visible) {
        promptVisible = visible;
        if (prompt != null) {
            prompt.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

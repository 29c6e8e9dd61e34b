package com.velnovel.android.da.client.common.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.BaseFragment;

/**
 * Holds the toast that offers to ask the carrier for the plan details. The toast is a bar at the
 * top of the page with a marker (R.id.image) and a text (R.id.text); the host fills the text,
 * slides the bar in and out, and hides it. The overlay around it takes no touches.
 */
public final class PingCarrierToastFragment extends BaseFragment {

    private LinearLayout toastLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout overlay = new FrameLayout(getActivity());
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding);

        toastLayout = new LinearLayout(getActivity());
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        toastLayout.setGravity(Gravity.CENTER_VERTICAL);
        toastLayout.setPadding(padding, 0, padding, 0);
        toastLayout.setBackgroundColor(getThemeAttributeValue(R.attr.color_primary_1));
        toastLayout.setVisibility(View.GONE);

        View marker = new View(getActivity());
        marker.setId(R.id.image);
        marker.setBackgroundColor(getThemeAttributeValue(R.attr.color_primary_2));
        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.padding_1x) / 2, ViewGroup.LayoutParams.MATCH_PARENT);
        markerParams.rightMargin = padding;
        toastLayout.addView(marker, markerParams);

        TextView text = new TextView(getActivity());
        text.setId(R.id.text);
        text.setTextColor(getThemeAttributeValue(R.attr.color_primary_1_inverted));
        toastLayout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        overlay.addView(toastLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.ping_carrier_toast_height), Gravity.TOP));

        rootView = overlay;
        return overlay;
    }

    /**
     * The toast bar. It exists once the view has been created.
     */
    public LinearLayout getToastLayout() {
        return toastLayout;
    }
}

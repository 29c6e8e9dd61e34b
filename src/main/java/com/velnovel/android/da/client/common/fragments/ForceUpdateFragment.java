package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DataBufferForceUpdateActivity;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

/**
 * Shows a caption and a button that opens an update page. The host must be
 * DataBufferForceUpdateActivity.
 */
public final class ForceUpdateFragment extends BaseFragment
{

    private View rootView19;

    private CustomTypeFaceButton confirmButton;
    private TextView captionView;

    private DataBufferForceUpdateActivity hostActivity;

    private String caption;
    String updateUri;

    /**
     * Creates a fragment with the given update URI and caption.
     *
     * @return A new instance of ForceUpdateFragment
     */
    public static ForceUpdateFragment newInstance(String uri, String message)
    {
        ForceUpdateFragment detailFragment = new ForceUpdateFragment();
        Bundle arguments = new Bundle();
        // These keys must match the ones read in onViewCreated.
        arguments.putString("forceUpdateCaption", message);
        arguments.putString("forceUpdateUri", uri);
        detailFragment.setArguments(arguments);
        return detailFragment;
    }

    /**
     * Inflates the force update layout.
     *
     * @param inflater           the LayoutInflater service to inflate views
     * @param container          parent view for R.layout.fragment_data_buffer_force_update
     * @param savedInstanceState A previous saved state to be restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView19 = inflater.inflate(R.layout.fragment_data_buffer_force_update, container, false);
        return rootView19;
    }

    /**
     * Reads the arguments and sets up the caption and the confirm button.
     *
     * @param view               The container that holds the UI elements
     * @param savedInstanceState Any saved instance state that may have been set previously
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        resources = getResources();

        // Missing arguments leave caption and updateUri null. ConfirmClickListener then falls back
        // to its fixed address.
        if (getArguments() != null && getArguments().containsKey("forceUpdateCaption"))
            caption = getArguments().getString("forceUpdateCaption");
        if (getArguments() != null && getArguments().containsKey("forceUpdateUri"))
            updateUri = getArguments().getString("forceUpdateUri");

        confirmButton = (CustomTypeFaceButton) rootView19.findViewById(R.id.confirm_button);
        captionView = (TextView) rootView19.findViewById(R.id.force_update_caption);

        confirmButton.setOnClickListener(new ConfirmClickListener(this));
        // A null or empty caption falls back to the string resource.
        captionView.setText(caption==null || caption.isEmpty()?getString(R.string.DataBuffer_Force_Update_Caption):caption);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Casts without a check, so attaching to any other activity throws ClassCastException.
        hostActivity = (DataBufferForceUpdateActivity) activity;
    }

}

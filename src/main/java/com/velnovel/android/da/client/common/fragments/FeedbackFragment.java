package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.LoadingCallbacks;
import com.velnovel.android.da.common.util.Logger;

import java.io.File;

/**
 * Feedback form: a message field and a submit button. The host fetches a debug package and hands
 * its path over in debugPackagePath; a submit pressed before the package has arrived is kept in
 * submitPending and run by the host once the path is set. The feedback is sent as an e-mail with
 * the package attached. The host hears the result through LoadingCallbacks: onFeedbackSubmitted on
 * success, onFeedbackSubmitFailed on failure.
 */
public final class FeedbackFragment extends BaseFragment
{
    private static final String ARG_GUID = "ARG_GUID";

    /** Address the feedback e-mail goes to, the same one the e-mail fallback uses. */
    private static final String FEEDBACK_ADDRESS = "no@email.com";

    /** The message the user typed */
    public EditText messageInput;

    /** Path of the debug package, set by the host once it has been fetched */
    public String debugPackagePath;

    /** Set when submit was pressed before the debug package arrived */
    public boolean submitPending;

    /**
     * Whether the user picked a feedback topic. This form offers no topic choice, so it stays
     * false and only the typed text counts as unsent input.
     */
    public boolean hasSelection;

    /**
     * Whether the user attached a file of their own. This form offers no attachment picker (the
     * debug package is added without the user), so it stays false.
     */
    public boolean hasAttachment;

    private LoadingCallbacks loadingCallbacks;
    private Button submitButton;
    private String guid;

    public static FeedbackFragment newInstance(String guid)
    {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GUID, guid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host must report the outcome of the submission
        try
        {
            loadingCallbacks = (LoadingCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement LoadingCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        guid = getArguments() != null ? getArguments().getString(ARG_GUID, "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.linear_layout_vertical, container, false);
        LinearLayout root = (LinearLayout) rootView.findViewById(R.id.root);
        int padding = getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding);
        root.setPadding(padding, padding, padding, padding);

        messageInput = new EditText(getActivity());
        messageInput.setHint(R.string.Title_Feedback);
        messageInput.setMinLines(5);
        messageInput.setGravity(Gravity.TOP | Gravity.START);
        root.addView(messageInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        submitButton = new Button(getActivity());
        submitButton.setText(R.string.Continue);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitFeedback();
            }
        });
        root.addView(submitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return rootView;
    }

    /**
     * Sends the feedback. Without the debug package yet, the submission waits for it: the button
     * is disabled and the host calls this again when the path arrives.
     */
    public void submitFeedback()
    {
        if (!isAdded())
        {
            return;
        }

        if (debugPackagePath == null)
        {
            submitPending = true;
            submitButton.setEnabled(false);
            return;
        }

        submitPending = false;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_ADDRESS });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Feedback_Subject_Android));
        sendIntent.putExtra(Intent.EXTRA_TEXT, buildMessage());

        // The debug package goes along when the file is there; otherwise only the text is sent
        File debugPackage = new File(debugPackagePath);
        if (debugPackage.exists())
        {
            sendIntent.setType("application/octet-stream");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(debugPackage));
        }
        else
        {
            sendIntent.setType("text/plain");
        }

        try
        {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.Title_Feedback)));
            loadingCallbacks.onFeedbackSubmitted();
        }
        catch (ActivityNotFoundException e)
        {
            Logger.errorWithException("FeedbackFragment", "No app to send the feedback with", e);
            submitButton.setEnabled(true);
            loadingCallbacks.onFeedbackSubmitFailed();
        }
    }

    /**
     * The typed message followed by the device details, as in the e-mail fallback, plus the GUID
     * that identifies this installation.
     */
    private String buildMessage()
    {
        String version;
        try
        {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            version = "4.0.0";
        }

        return messageInput.getText().toString()
                + "\n\n" + getString(R.string.Feedback_MessageDoNotDelete)
                + "\n\nDevice: " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE
                + "\nMDM Version: " + version
                + "\nGUID: " + guid;
    }
}

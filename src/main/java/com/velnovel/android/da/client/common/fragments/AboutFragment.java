package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.AboutActivity;
import com.velnovel.android.da.client.common.activity.FeedbackActivity;
import com.velnovel.android.da.client.common.utils.AppHelper;
import com.velnovel.android.da.client.common.utils.WebLinkSpan;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Calendar;

/**
 * Fragment used to setup and present various {@link android.widget.TextView}s pertaining to the application
 * version, copyright, and legal link info
 */
public final class AboutFragment extends BaseFragment {

    /**
     * The root {@link View}
     */
    public View rootView;

    /**
     * The {@link AboutActivity}
     */
    private AboutActivity activity;

    /**
     * The {@link Resources}
     */
    public Resources resources;

    private IcomoonIconButton feedbackButton;
    /**
     * The {@link TextView} used to display the application's current version
     */
    private TextView versionText;
    /**
     * The {@link TextView} used to display the application's build identifier
     */
    public TextView buildText;
    /**
     * The {@link TextView} used to display information in the footer
     */
    private TextView footerText;

    /**
     * The name of the current application version
     */
    private String versionName = "Unknown Version";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.about, container, false);
        // The root view starts INVISIBLE, and nothing in this class makes it visible.
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resources = getResources();
        //Pull relevant views
        feedbackButton = (IcomoonIconButton) rootView.findViewById(R.id.send_us_feedback);
        versionText = (TextView)rootView.findViewById(R.id.version_text);
        buildText = (TextView)rootView.findViewById(R.id.build_text);
        footerText = (TextView)rootView.findViewById(R.id.footer_text);

        //Set the text
        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        footerText.setText(String.format(resources.getString(R.string.CopyrightYear), String.valueOf(currYear)));

        //Get the version name from the PackageInfo object
        try {
            // Flags of 0 ask for no optional package details; only versionName is read.
            PackageInfo packInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                    0);
            versionName = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            // A fixed version string is shown when the package lookup fails.
            versionName = "4.0.0";
        }

        versionText.setText(String.format(resources.getString(R.string.VersionCaption), versionName));
        buildText.setText(String.format(resources.getString(R.string.BuildIdentifier), ""));

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-app feedback screen is used only once Zendesk is initialized; otherwise
                // feedback goes by email.
                if (ZendeskConfig.INSTANCE.isInitialized()) {
                    Intent intent = new Intent(AboutFragment.this.getActivity().getBaseContext(), FeedbackActivity.class);
                    AboutFragment.this.startActivity(intent);
                } else {
                    AppHelper.sendFeedbackEmail(v.getContext());
                }
            }
        });

        String privacyPolicy = getString(R.string.PrivacyPolicy);
        String coinsTOS = getString(R.string.CoinsTermsOfService);
        // Only the PrivacyPolicy substring inside the LinkToExternalSite sentence becomes the
        // link.
        linkify((CustomTextView) rootView.findViewById(R.id.privacy_policy),
                String.format(getString(R.string.LinkToExternalSite), privacyPolicy),
                privacyPolicy, "http://www.app-site.example/privacy-policy/");
        // Here the line and the link key are the same string, so the whole text is the link.
        linkify((CustomTextView) rootView.findViewById(R.id.coins_tos),
                coinsTOS, coinsTOS, "http://www.app-site.example/coin_terms.php");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws if the host is not an AboutActivity. onAttach runs before onViewCreated,
        // so linkify has the activity it needs for WebLinkSpan.
        this.activity = (AboutActivity)activity;
    }

    /**
     * linkKey must occur in line, and only its first occurrence is linked.
     */
    private void linkify(TextView tv, String line, String linkKey, String linkURL) {
        // Find where the link text starts within the line
        int iLink = line.indexOf(linkKey);

        // Create a spannable, fill it with the entire string
        SpannableString ss = new SpannableString(line);

        // Replace the link portion with a link span
        WebLinkSpan wls = new WebLinkSpan(activity, linkURL);
        // With INCLUSIVE_EXCLUSIVE, text inserted at the link's start joins the span, while text
        // at its end does not.
        ss.setSpan(wls, iLink, iLink + linkKey.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, the span would not receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ss);
    }
}

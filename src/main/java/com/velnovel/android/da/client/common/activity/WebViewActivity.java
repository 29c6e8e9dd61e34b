/*
 * Shows a web page in a WebView, taken from the content_url extra or, if that is missing, a
 * default disclaimer address, with a Done button that closes the screen. Page-start and page-end
 * tracking bracket the visible period, using a Screen type chosen from the URL. UrlLoadingClient
 * handles links: mailto links go to an external ACTION_VIEW intent, and other links load in the
 * same WebView.
 */
package com.velnovel.android.da.client.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends UsageViewBaseActivity {
	private Activity hostActivity;
	/**
	 * Stays WebView unless onCreate matches one of the two known URLs.
	 */
	private Screen pageType = Screen.WebView;

	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.trackPageStart(this, pageType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.trackPageEnd(this, pageType);
	}

	private final class UrlLoadingClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			new StringBuilder("New Content Page: ").append(Uri.parse(url));
			boolean bLoadLocally = true;
			if (isNavigationLocked()) {
				bLoadLocally = true;
			} else {
				Intent intent = null;
				// Matches any URL whose text starts with "mailto".
				Pattern pattern = Pattern.compile("^mailto");
				Matcher matcher = pattern.matcher(Uri.parse(url).toString());
				if (matcher.find()) {
					// EMAIL LINK
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					bLoadLocally = true;
				} else {
					bLoadLocally = true;
					view.loadUrl(url);
				}
			}
			return bLoadLocally;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		hostActivity = this;
		String contentUrl;
		// The extra is read with get and cast to String.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("content_url")) {
			contentUrl = (String) getIntent().getExtras().get("content_url");
		} else {
			contentUrl = "http://www.datausage.example/disclaimer/";
		}

		// Only exact string matches change the tracking type.
		if ("http://www.datausage.example/disclaimer/".equals(contentUrl)) {
			pageType = Screen.WebViewTOU;
		} else if ("http://www.datausage.example/privacy-policy/".equals(contentUrl)) {
			pageType = Screen.WebViewPP;
		}

		final CustomTypeFaceButton doneButton = (CustomTypeFaceButton) findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(contentUrl);
		webView.setWebViewClient(new UrlLoadingClient());
	}

	@Override
	protected final void setupNavigation() {
		// The drawer is disabled here but, unlike in the survey screen, not locked.
		setDrawerEnabled(false);
	}

	@Override
	protected final boolean isMenuEnabled() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly and does not step back through the WebView's own
		// history.
		finish();
	}

	@Override
	protected final boolean isBackNavigationEnabled() {
		return false;
	}
}

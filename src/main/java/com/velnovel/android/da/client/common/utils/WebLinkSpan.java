/*
 * Clickable text span that opens its URL in WebViewActivity, passed as the content_url extra,
 * unless the hosting activity reports that navigation is locked. The link text is drawn bold,
 * without an underline, in the theme's color_primary_1.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.UsageViewBaseActivity;
import com.velnovel.android.da.client.common.activity.WebViewActivity;

public final class WebLinkSpan extends ClickableSpan {

	private UsageViewBaseActivity activity;
	private String url;
	
	public WebLinkSpan(UsageViewBaseActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public void onClick(View widget) {
		if(!activity.isNavigationLocked())
 		{
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("content_url", url);
			activity.startActivity(intent);
 		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		 // The color is resolved from the activity's theme each time the span is drawn, not once
		 // at construction.
		 ds.setColor(activity.getThemeAttributeValue(R.attr.color_primary_1));
		 ds.setUnderlineText(false);
		 ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
	}

}

package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About shows the version and opens the legal pages in the web view. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPageInTheWebView() throws Exception {
        AboutActivity about = host.launch(AboutActivity.class, new Intent());
        assertTrue(DeviceHost.texts(about).toString(), DeviceHost.texts(about).contains("Version 7.5.2"));

        TextView privacy = (TextView) about.findViewById(R.id.privacy_policy);
        ClickableSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class);
        links[0].onClick(privacy);
        Activity page = host.follow();
        assertEquals(WebViewActivity.class, page.getClass());
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://www.app-site.example/privacy-policy/", shadowOf(web).getLastLoadedUrl());
    }
}

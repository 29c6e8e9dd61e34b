/*
 * Stand-in for the help-desk SDK configuration com.zendesk.sdk.network.impl.ZendeskConfig, which
 * is not available from a public repository. It records the init call; isInitialized reports
 * whether init was called with an application and client id. Nothing connects anywhere.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;

public enum ZendeskConfig
{
    INSTANCE;

    private String url;
    private String applicationId;
    private String clientId;
    private boolean initialized;

    public void init(Context context, String zendeskUrl, String appId, String oauthClientId)
    {
        url = zendeskUrl;
        applicationId = appId;
        clientId = oauthClientId;
        initialized = appId != null && !appId.isEmpty() && oauthClientId != null && !oauthClientId.isEmpty();
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public String getUrl()
    {
        return url;
    }
}

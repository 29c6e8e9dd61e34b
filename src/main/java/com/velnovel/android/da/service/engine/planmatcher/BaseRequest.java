/*
 * Base for the plan-matcher handlers: each constructor overwrites one static EngineHost shared by
 * every subclass, so the last handler built decides which host all handlers and getContext use.
 */
package com.velnovel.android.da.service.engine.planmatcher;

import android.content.Context;
import android.text.TextUtils;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.service.engine.control.EngineHost;

public class BaseRequest
{
    /*
     Engine Host
     */
    public static EngineHost engine;

    /*
     GUID information.
     */
    protected String guid = null;


    /**
     * Set the engine host.
     *
     * @param eHost Engine host.
     */
    public BaseRequest(EngineHost eHost)
    {
        // Replaces the host for every existing handler too, not just this one.
        engine = eHost;
    }


    /**
     * Retrieve the context.
     *
     * @return Context.
     */
    public static Context getContext()
    {
        return engine.getContext();
    }

    public final String getAuthorization()
    {
        // The guid is cached per instance after the first non-empty read; "U/A" is the fallback
        // passed to getStringValue.
        if(TextUtils.isEmpty(guid))
        {
            guid = engine.getStoreFacade()
                    .getStringValue("guid", "U/A");
        }
        return AppUtil.buildSignedToken(guid);
    }
}

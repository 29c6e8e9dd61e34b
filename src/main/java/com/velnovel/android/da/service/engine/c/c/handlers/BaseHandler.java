/*
 * Shared base for the request handlers: it holds the engine in a static field, builds request
 * paths, and supplies the guid and its signed token for auth headers.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.service.engine.control.EngineDelegate;

public class BaseHandler {

    /**
     * This field is static, so each handler construction replaces it, and all handlers and their
     * inner parsers use the engine from the most recent constructor call.
     */
    static EngineDelegate engine;

    protected static Context getContext() {
        return engine.getContext();
    }

    protected String cachedGuid = null;

    public BaseHandler(EngineDelegate engine) {
        BaseHandler.engine = engine;
    }

    protected final String getHashedGuid() {
        return AppUtil.buildSignedToken(getGuid());
    }

    // Request path: /<api version>/<action>/<guid>
    protected final String buildPath(String action) {
        return String.format("/%s/%s/%s", "2017-03-17", action, getGuid());
    }

    protected final String getGuid() {
        // The guid is read from the store once per handler and cached. The default "U/A" is
        // non-empty, so it is cached too, while an empty stored value is looked up again on the
        // next call.
        if (TextUtils.isEmpty(cachedGuid)) {
            cachedGuid = engine.getStoreFacade().getStringValue("guid", "U/A");
        }
        return cachedGuid;
    }
}

package com.velnovel.android.da.common.sdk.implementation.v2;

/**
 * An enumeration of unique identifiers for different controllers. The names
 * are used as keys when controllers register themselves to receive callbacks.
 */
public enum ControllerEnum {
    /**
     * These names are registration keys in AstroAsyncHandler, so renaming a constant changes its
     * key.
     */
    BaseController, TosController, DebugController, FeedbackController
}

/*
 * Two hooks that report whether a feedback submission succeeded or failed.
 */
package com.velnovel.android.da.client.common.interfaces;

public interface LoadingCallbacks
{
    void onFeedbackSubmitFailed();

    void onFeedbackSubmitted();
}

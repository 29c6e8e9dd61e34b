package com.velnovel.android.da.common.sdk.interfaces.v2;

import com.velnovel.android.da.common.sdk.interfaces.IBasePhoenixServiceController;

/**
 * Controller registered under ControllerEnum.FeedbackController; AstroAsyncHandler calls it for
 * FetchedDebugPackage messages.
 */
public interface IFeedbackServiceController extends IBasePhoenixServiceController {

    public void onFetchedDebugPackage(String aFileName);
}

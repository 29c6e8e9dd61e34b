package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.IEngineEventListener;

/**
 * Everything a data manager screen or controller offers: the public and private service
 * controller methods and callbacks, and the engine events that AsyncHandler forwards to it.
 */
public interface IDataManagerServiceActivity extends IPublicServiceActivity, IPrivateServiceActivity,
        IBasePhoenixServiceController, IEngineEventListener {
}

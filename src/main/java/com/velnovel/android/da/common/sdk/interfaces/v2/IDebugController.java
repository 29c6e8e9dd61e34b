package com.velnovel.android.da.common.sdk.interfaces.v2;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.interfaces.IBasePhoenixServiceController;

/**
 * Controller registered under ControllerEnum.DebugController; AstroAsyncHandler calls it for
 * DataGenerationComplete messages.
 */
public interface IDebugController extends IBasePhoenixServiceController {

    public void onDebugGenerateDataComplete(AutomationTaskEnum aTaskEnum) throws RemoteException;
}

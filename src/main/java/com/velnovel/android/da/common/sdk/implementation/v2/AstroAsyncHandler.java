package com.velnovel.android.da.common.sdk.implementation.v2;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.da.common.sdk.interfaces.IBasePhoenixServiceController;
import com.velnovel.android.da.common.sdk.interfaces.v2.IDebugController;
import com.velnovel.android.da.common.sdk.interfaces.v2.IFeedbackServiceController;
import com.velnovel.android.da.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A handler to be used to receive async callbacks. It lets
 * controllers register themselves as being able to receive any callbacks within
 * the handleMessage() function.
 */
public class AstroAsyncHandler extends Handler {

    /**
     * Used as the log tag for the errors and warnings written from handleMessage.
     */
    private static final String TAG = "BaseAsyncHandler";

    /**
     * Maintain an instance of the singleton
     */
    private static volatile AstroAsyncHandler mInstance;

    /**
     * Map of controllers that have registered themselves as accepting
     * callbacks. They will be referenced by name so that we can perform a
     * lookup on each callback to find out who needs to handle it.
     */
    private Map<String, IBasePhoenixServiceController> mControllerMap = new HashMap<String, IBasePhoenixServiceController>();

    /**
     * Calling thread can suspend/resume the async handler to stall the
     * processing of callbacks.
     */
    private boolean mPaused = true;

    /**
     * Instances of class handled statically
     */
    private AstroAsyncHandler() {
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread. The first
     * thread to call this method therefore decides where handleMessage runs, and it needs a
     * Looper.
     */
    public static AstroAsyncHandler getInstance() {
        // This first check runs without a lock, so calls after creation are cheap. It relies on
        // mInstance being volatile, so a non-null value is always a fully built handler.
        if (mInstance == null) {
            synchronized (AstroAsyncHandler.class) {
                // Checked again under the lock so that two threads racing past the first check
                // still create only one instance.
                if (mInstance == null) {
                    mInstance = new AstroAsyncHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Add a registration for a specific controller. A later registration
     * under the same name replaces the earlier one.
     * 
     * @param baseController
     *            The Controller to be associated with the given name
     * @param className
     *            the tag to be associated with the given controller
     */
    public void addServiceController(IBasePhoenixServiceController baseController, String className) {
        // handleMessage looks controllers up by ControllerEnum names. A controller stored under
        // any other key is never called back.
        mControllerMap.put(className, baseController);
    }

    public IBasePhoenixServiceController getServiceController(String className) {
        // Returns null when nothing is registered under the name.
        return mControllerMap.get(className);
    }

    /**
     * Unregister any registrations currently associated for the specified tag
     * 
     * @param className
     *            the tag to be associated with the given controller
     */
    public void removeServiceController(String className) {
        mControllerMap.remove(className);
    }

    /**
     * Convenience function to set a flag indicating the status of the async
     * service
     * 
     * @param aPaused
     *            true to stall the processing of callbacks
     */
    public void setPaused(boolean aPaused) {
        // The handler starts paused, so no callback is dispatched until this is called with false.
        mPaused = aPaused;
    }
    
    
    /**
     * Get the flag indicating whether the async service is paused or not
     */
    public boolean getIsPaused() {
        return mPaused;
    }

    /**
     * This is our basic message pump, we dispatch messages to registered
     * controllers
     */
    @Override
    public void handleMessage(Message aMsg) {
        super.handleMessage(aMsg);
        
        // Process it if we are not paused
        if (!mPaused) {
            // WARNING: ANY CALLBACK INTERFACE NEEDS TO BE CHECKED HERE, AND HANDLED IN
            // THE SWITCH CASE
            AsyncMessageEnum messageCode = AsyncMessageEnum
                    .fromMessageCode(aMsg.what);
            // Codes with no case here fall through to default and are only logged.
            switch (messageCode) {

            // Database connection handling
            case CheckedDatabaseConnection:
                IBasePhoenixServiceController baseController = getServiceController(ControllerEnum.BaseController
                        .name());
                // With no BaseController registered, the result is silently discarded. Only an obj
                // whose text is "true" (any case) gives true; anything else gives false.
                if (baseController != null)
                    baseController.onCheckedDatabaseConnection(Boolean
                            .parseBoolean(aMsg.obj.toString()));
                break;
            case AutomationHelper:
                // obj must be an AutomationTaskEnum, or the cast throws on the handler thread.
                AutomationTaskEnum taskEnum = (AutomationTaskEnum) aMsg.obj;
                try {
                    baseController = getServiceController(ControllerEnum.BaseController
                            .name());
                    // A RemoteException is logged and swallowed, and the message counts as
                    // handled.
                    if (baseController != null)
                        baseController.onAutomationHelper(taskEnum);
                } catch (RemoteException e) {
                    Logger.error(
                            TAG,
                            "Caught RemoteException on AutomationHelper. e: "
                                    + e.getMessage());
                }
                break;

                // Feedback-related feedback
            case FetchedDebugPackage:
                // Whatever is registered under the FeedbackController name must implement
                // IFeedbackServiceController, or this cast throws.
                IFeedbackServiceController feedbackController = (IFeedbackServiceController) getServiceController(ControllerEnum.FeedbackController
                        .name());
                // obj is expected to be the file name as a String.
                if (feedbackController != null)
                    feedbackController.onFetchedDebugPackage((String) aMsg.obj);
                break;

            case DataGenerationComplete:
                taskEnum = (AutomationTaskEnum) aMsg.obj;
                try {
                    // Whatever is registered under the DebugController name must implement
                    // IDebugController, or this cast throws.
                    IDebugController debugController = (IDebugController) getServiceController(ControllerEnum.DebugController
                            .name());
                    if (debugController != null)
                        debugController.onDebugGenerateDataComplete(taskEnum);
                } catch (RemoteException e) {
                    Logger.error(
                            TAG,
                            "Caught RemoteException on DataGenerationComplete. e: "
                                    + e.getMessage());
                }
                break;

            default:
                // Logs the raw what value, since the enum form is of no use here.
                Logger.warn(TAG, "Unknown message [" + aMsg.what + "]");
                break;
            }
        }
    }
}

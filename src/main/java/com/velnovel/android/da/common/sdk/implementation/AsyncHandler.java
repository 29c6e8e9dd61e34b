/*
 * Delivers engine results and events to one registered IDataManagerServiceActivity on the thread
 * of a single shared Handler. Senders post a Message whose what is an AsyncMessageEnum code and
 * whose obj carries the payload. handleMessage decodes the code, casts obj to the type that
 * message type expects and calls the matching callback. Delivery needs both setActivity with a
 * non-null activity and setPaused(false). Until both hold, messages are consumed and dropped, not
 * kept for later.
 */
package com.velnovel.android.da.common.sdk.implementation;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.da.common.sdk.interfaces.IDataManagerServiceActivity;

import java.util.List;

public class AsyncHandler extends Handler {

  private static final String TAG = "AsyncHandler";

  /**
   * Double-checked locking: the volatile field lets callers skip the lock once the instance
   * exists. The second null check inside the lock stops two threads that both saw null from
   * creating two instances.
   */
  private static volatile AsyncHandler mInstance = null;
  public static AsyncHandler getInstance() {
    if (mInstance == null) {
      synchronized (AsyncHandler.class) {
        if (mInstance == null)
          mInstance = new AsyncHandler();
      }
    }
    return mInstance;
  }

  /**
   * The implicit no-argument Handler constructor binds to the Looper of the creating thread. The
   * thread that first calls getInstance therefore decides where every callback runs, and it must
   * already have a Looper.
   */
  private AsyncHandler() {
    /* Empty Constructor */
  }


  // Member variables

  private IDataManagerServiceActivity mActivity = null;
  /**
   * Only one activity is held at a time. Setting a new one replaces the previous target, and
   * setting null stops all delivery.
   */
  public void setActivity(IDataManagerServiceActivity value) { mActivity = value; }
  public IDataManagerServiceActivity getActivity() { return mActivity; }

  /**
   * Starts paused, so nothing reaches the activity until setPaused(false) is called. Messages
   * handled while paused are neither queued nor replayed.
   */
  private boolean mPaused = true;
  public void setPaused(boolean value) { mPaused = value; }
  public boolean getIsPaused() { return mPaused; }


  @Override
  public void handleMessage(final Message msg) {
    new StringBuilder("--> handleMessage(").append(msg.what).append(")");
    // Both conditions are checked when each message is handled, not when it is sent. A message
    // posted before a pause is dropped if the pause is set first.
    if (!mPaused && mActivity != null) {
      // Codes are ordinal plus one, so FetchedAllTriggeredAlerts (ordinal 0) arrives as what 1 and
      // maps back to index 0. A code of 0 or above the enum size yields null, and switching on
      // null throws NullPointerException instead of reaching default.
      AsyncMessageEnum messageType = AsyncMessageEnum.fromMessageCode(msg.what);
      switch (messageType) {
      case FetchedAllTriggeredAlerts: {
        // The raw List casts check only that obj is a List. Element types are not checked here and
        // are passed through to the callback as they are.
        List allTriggeredAlerts = (List) msg.obj;
        mActivity.onFetchedAllTriggeredAlerts(allTriggeredAlerts);
        break;
      }
      case FetchedAllTriggeredAlertsForPlan: {
        List planTriggeredAlertList = (List) msg.obj;
        mActivity.onFetchedAllTriggeredAlertsForPlan(planTriggeredAlertList);
        break;
      }
      case FetchedRawUsage: {
        UsageResponse response = (UsageResponse) msg.obj;
        mActivity.onFetchedRawUsage(response);
        break;
      }
      case FetchedUsage: {
        UsageResponse response = (UsageResponse) msg.obj;
        mActivity.onFetchedUsage(response);
        break;
      }
      case FetchedUsageInRegion: {
        UsageResponse response = (UsageResponse) msg.obj;
        mActivity.onFetchedUsageInRegion(response);
        break;
      }
      case FetchedTotalUsage: {
        UsageResponse response = (UsageResponse) msg.obj;
        mActivity.onFetchedTotalUsage(response);
        break;
      }
      case FetchedEarliestUsageDate: {
        TimestampResponse response = (TimestampResponse) msg.obj;
        mActivity.onFetchedEarliestUsageDate(response);
        break;
      }
      case CheckedDatabaseConnection: {
        // Parses the payload's string form, so a Boolean true or a String such as "TRUE" gives
        // true, since parseBoolean ignores case, and any other text gives false. A null obj throws
        // NullPointerException.
        Boolean result = Boolean.parseBoolean(msg.obj.toString());
        mActivity.onCheckedDatabaseConnection(result);
        break;
      }
      case ExportedDatabase: {
        ImportExportResponse response = (ImportExportResponse) msg.obj;
        mActivity.onExportedDatabase(response);
        break;
      }
      case ImportedDatabase: {
        ImportExportResponse response = (ImportExportResponse) msg.obj;
        mActivity.onImportedDatabase(response);
        break;
      }
      case EngineStateChanged: {
        // Unboxing the cast Boolean throws NullPointerException if obj is null, and the cast
        // throws ClassCastException if obj holds another type.
        boolean engineState = (Boolean) msg.obj;
        // Callbacks that declare RemoteException are caught so a failed remote call cannot stop
        // the handler. Each case logs the exception.
        try {
          mActivity.onEngineStateChanged(engineState);
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on EngineStateChanged. e: " + e.getMessage());

        }
        break;
      }
      case DatabaseAvailable: {
        try {
          mActivity.onDatabaseAvailable();
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on DatabaseAvailable. e: " + e.getMessage());

        }
        break;
      }
      case DatabaseMigrationProgress: {
        // The progress value must be posted as an Integer, because it is cast and unboxed before
        // the call.
        int messageCode = (Integer) msg.obj;
        try {
          mActivity.onDatabaseMigrationProgress(messageCode);
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on DatabaseMigrationProgress. e: " + e.getMessage());

        }
        break;
      }
      case AlertsTriggered: {
        try {
          mActivity.onAlertsTriggered();
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on AlertsTriggered. e: " + e.getMessage());

        }
        break;
      }
      case UsageUpdated: {
        try {
          mActivity.onUsageUpdated();
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on UsageUpdated. e: " + e.getMessage());

        }
        break;
      }
      case ConfigurationChanged: {
        try {
          mActivity.onConfigurationChanged();
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on ConfigurationChanged. e: " + e.getMessage());

        }
        break;
      }
      // The case label names the enum constant while the cast names the entity class of the same
      // name. The two resolve separately, and the same pairing recurs for PlanMatcherResponse and
      // the DataBuffer cases.
      case SharedPlanResponse: {
        SharedPlanResponse response = (SharedPlanResponse) msg.obj;
        mActivity.onSharedPlanResponse(response);
        break;
      }
      // Both shared-plan update cases carry a ServerResponseCodeEnum payload rather than a
      // response object.
      case SharedPlanUsageUpdated: {
        ServerResponseCodeEnum response = (ServerResponseCodeEnum) msg.obj;
        try {
          mActivity.onSharedPlanUsageUpdated(response);
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on SharedPlanUsageUpdated. e: " + e.getMessage());

        }
        break;
      }
      case SharedPlanGroupDetailsUpdated: {
        ServerResponseCodeEnum response = (ServerResponseCodeEnum) msg.obj;
        try {
          mActivity.onSharedPlanGroupDetailsUpdated(response);
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on SharedPlanGroupDetailsUpdated. e: " + e.getMessage());

        }
        break;
      }
      case FetchedDatabaseExtract: {
        String response = (String) msg.obj;
        mActivity.onFetchedDatabaseExtract(response);
        break;
      }
      case FetchedDebugPackage: {
        String response = (String) msg.obj;
        mActivity.onFetchedDebugPackage(response);
        break;
      }
      case LocationSettingsChanged: {
        boolean isEnabled = (Boolean) msg.obj;
        try {
          mActivity.onLocationSettingsChanged(isEnabled);
        }
        catch (RemoteException e) {
          Logger.error(TAG, "Caught RemoteException on LocationSettingsChanged. e: " + e.getMessage());

        }
        break;
      }
      case AppOpsModeChanged: {
        AppOperationStates appOperationStates = (AppOperationStates) msg.obj;
        try {
          mActivity.onAppOpsModeChanged(appOperationStates);
        }
        catch (RemoteException ex) {
          Logger.error(TAG, "Caught RemoteException on AppOpsModeChanged. e: " + ex.getMessage());
        }
        break;
      }
      case AutomationHelper: {
        AutomationTaskEnum taskEnum = (AutomationTaskEnum) msg.obj;
        try {
          mActivity.onAutomationHelper(taskEnum);
        }
        catch (RemoteException ex) {
          Logger.error(TAG, "Caught RemoteException on AutomationHelper. e: " + ex.getMessage());
        }
        break;
      }
      case PlanMatcherResponse: {
        PlanMatcherResponse response = (PlanMatcherResponse) msg.obj;
        mActivity.onPlanMatcherResponse(response);
        break;
      }
      // This message type is delivered through onFetchedRecommendedPlansInRange, so the callback
      // name differs from the message name when tracing a flow.
      case RecommendedPlansResponse: {
        List plansList = (List) msg.obj;
        mActivity.onFetchedRecommendedPlansInRange(plansList);
        break;
      }
      case DataGenerationComplete: {
        AutomationTaskEnum task = (AutomationTaskEnum) msg.obj;
        mActivity.onDebugGenerateDataComplete(task);
        break;
      }
		case DataBufferResponse: {
			DataBufferResponse response = (DataBufferResponse) msg.obj;
			mActivity.onDataBufferResponse(response);
			break;
		}
		case DataBufferRegistrationResponse: {
			DataBufferRegistrationResponse response = (DataBufferRegistrationResponse) msg.obj;
			mActivity.onDataBufferRegistrationResponse(response);
			break;
		}
		case DataBufferRedeemResponse: {
			DataBufferRedeemResponse response = (DataBufferRedeemResponse) msg.obj;
			mActivity.onDataBufferRedeemResponse(response);
			break;
		}
		case DataBufferCollectMilestoneResponse: {
			DataBufferCollectMilestoneResponse response = (DataBufferCollectMilestoneResponse) msg.obj;
			mActivity.onDataBufferCheckInMilestoneResponse(response);
			break;
		}
		case DataBufferCheckInResponse: {
			DataBufferCheckInResponse response = (DataBufferCheckInResponse) msg.obj;
			mActivity.onDataBufferCheckInResponse(response);
			break;
		}
		case DataBufferCollectBonusResponse: {
			DataBufferCollectBonusResponse response = (DataBufferCollectBonusResponse) msg.obj;
			mActivity.onDataBufferCollectBonusResponse(response);
			break;
		}
      // Reached for enum values that have no case here, namely FetchedActiveSubscriber and
      // FetchedLeanplumRetentionCheckIns. They are logged and otherwise ignored.
      default: {
        Logger.warn(TAG, "Unknown message [" + msg.what + "]");
        break;
      }
      }
    }
  }
}

/*
 * Process-wide singleton threaded component that drives the data-buffer server requests. When the
 * engine reports ready, onEngineReady builds the DataBufferController and the handler objects,
 * runs the time-based sync checks, and then subscribes a network listener. When the connection
 * goes from down to up, the listener schedules a 30 second delayed recheck, which posts message 1
 * so that processMessage2 reruns those checks. Each public request method moves onto the worker
 * thread through runOnServiceThread and passes the work to one handler; it answers BadRequest when
 * that handler returns false. run2 undoes the setup, calling stopAndWait before it clears the
 * handlers and unsubscribes the listener.
 */
package com.velnovel.android.da.service.engine.databuffer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.alert.DataBufferController;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.core.events.EventSource;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.c.c.handlers.BalanceHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.CheckInHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.CheckInMilestoneHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.CollectBonusHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.CollectMilestoneHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.MetadataHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.RedeemHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.RegistrationHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.StoreHandler;
import com.velnovel.android.da.service.engine.c.c.handlers.VerificationHandler;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextState;

import java.util.Locale;

/**
 * Each handler is constructed with this instance as its EngineDelegate, and the sync checks post
 * through the controller it owns.
 */
public class DataBufferManager extends ThreadedComponent implements EngineDelegate, Marker {
    /**
     * Created in onEngineReady and returned by getServiceOptions. syncDataBuffersIfNeeded reads
     * its gateState and both sync checks call its request methods, so neither check may run before
     * it exists.
     */
    public DataBufferController syncer;
    /**
     * Taken from the engine's registry in onEngineReady and set to null in run2. The delayed
     * connection check and StateSender both read it.
     */
    NetworkContextMonitor networkContextMonitor;
    private StoreFacade preferences;
    private VerificationHandler verifier;
    private RegistrationHandler registrar;
    private StoreHandler metadataFetcher;
    private RedeemHandler redeemer;
    private BalanceHandler balanceFetcher;
    private MetadataHandler checkInHandler;
    private CheckInMilestoneHandler storeFetcher;
    private CheckInHandler milestoneFetcher;
    private CollectMilestoneHandler milestoneCollector;
    private CollectBonusHandler bonusCollector;
    /**
     * The connection state seen on the previous context callback. It starts false, so the first
     * callback that finds a connection counts as a reconnect.
     */
    private boolean networkConnected = false;
    /**
     * True while a delayed connection check is pending. It blocks a second post, so several
     * context changes within the 30 second window produce one message.
     */
    boolean connectMessageScheduled = false;
    /**
     * Only onContextChanged does any work; SIM and tether changes are ignored.
     */
    private NetworkContextListener networkListener = new NetworkContextListener() {
        @Override
        public final void onSimChanged(boolean isNewSim) {
        }

        @Override
        public final void onTetherChanged() {
        }

        @Override
        public final void onContextChanged() {

            // Acts only on a change from not connected to connected, judged against the previous
            // callback's state.
            if(!networkConnected && networkContextMonitor.isConnected()){
                String.format(Locale.US, "--> sendNetworkConnectedMessageWithDelay(%d)", 1000 * 30);
                if (!connectMessageScheduled) {
                    connectMessageScheduled = true;
                    // A Handler built with no arguments binds to the Looper of the thread running
                    // this callback, so the delayed task runs on that same thread. The call throws
                    // if that thread has no Looper. The delay is 1000 * 30 = 30,000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only report the connection if it is still up after the delay
                            NetworkContextMonitor monitor = networkContextMonitor;
                            // The field is copied and null-checked because run2 may have cleared
                            // it during the 30 second wait.
                            if (monitor != null && monitor.isConnected()) {
                                sendMessage2(1, null);
                            }
                            // Cleared whether or not the message was sent, so the next reconnect
                            // can schedule a new check.
                            connectMessageScheduled = false;
                        }
                    }, 1000 * 30);
                }
            }

            // Updated on every callback, including while a check is pending. A drop and a
            // reconnect inside the window therefore register as a new transition, but the pending
            // flag absorbs it.
            networkConnected = networkContextMonitor.isConnected();
        }
    };
    /**
     * volatile makes the double-checked lock in getInstance work: a thread that sees a non-null
     * value also sees a fully constructed object.
     */
    private static volatile DataBufferManager instance = null;
    private ListenerCollection<EventSource> listeners = new ListenerCollection<EventSource>();

    /**
     * Private so that getInstance is the only way to get an instance. All collaborators stay null
     * until onEngineReady.
     */
    private DataBufferManager() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static DataBufferManager getInstance() {
        if (DataBufferManager.instance == null) {
            synchronized (DataBufferManager.class) {
                if (DataBufferManager.instance == null) {
                    DataBufferManager.instance = new DataBufferManager();
                }
            }
        }

        return DataBufferManager.instance;
    }

    /**
     * Order matters here. The controller must exist before the sync checks read gateState, and
     * networkContextMonitor must be set before the listener is registered, because the listener
     * reads it.
     */
    @Override
    public final void onEngineReady(Engine engine) {
        // Call the base class
        super.onEngineReady(engine);

        // Create the service options
        syncer = new DataBufferController(this);

        // Cached for StateSender.sendCarrierInfo. getStoreFacade returns the same engine call but
        // fetches it fresh each time.
        preferences = engine.getEngine();
        networkContextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);

        verifier = new VerificationHandler(this);
        registrar = new RegistrationHandler(this);
        metadataFetcher = new StoreHandler(this);
        redeemer = new RedeemHandler(this);
        balanceFetcher = new BalanceHandler(this);
        checkInHandler = new MetadataHandler(this);
        storeFetcher = new CheckInMilestoneHandler(this);
        milestoneFetcher = new CheckInHandler(this);
        milestoneCollector = new CollectMilestoneHandler(this);
        bonusCollector = new CollectBonusHandler(this);

        // The initial pass runs at startup regardless of connection state. Later passes come only
        // from messages 1 and 2002.
        syncDataBuffersIfNeeded();
        syncMetadataIfNeeded();

        // Passing true subscribes the listener; run2 passes false to unsubscribe it.
        super.dispatchToMonitor(MonitorType.NetworkContextMonitor, networkListener, true);
    }

    @Override
    public final void run2() {
        // The thread is stopped before the handler fields are cleared. Tasks queued by
        // runOnServiceThread dereference these fields and would throw NullPointerException if they
        // ran after the fields were cleared.
        super.stopAndWait();
        verifier = null;
        registrar = null;
        redeemer = null;
        metadataFetcher = null;
        balanceFetcher = null;
        checkInHandler = null;
        storeFetcher = null;
        milestoneFetcher = null;
        milestoneCollector = null;
        bonusCollector = null;

        // The listener is unsubscribed before the monitor reference is dropped. A delayed check
        // that is already pending still guards itself with its null test.
        super.dispatchToMonitor(MonitorType.NetworkContextMonitor, networkListener, false);
        networkContextMonitor = null;
        preferences = null;

        // Base
        super.run2();
    }

    @Override
    public final void stopAndWait() {
        super.stopAndWait();
    }

    @Override
    public final Engine getEngine() {
        return super.getEngine();
    }

    @Override
    protected final void processMessage2(Message message) {
        super.processMessage2(message);

        // Messages 1 and 2002 do the same work. Each sync check reads its own timestamps, so a
        // repeated message issues no request if a sync succeeded recently.
        switch (message.what) {
            // Sent once the network has stayed connected for the delay
            case 1:
                syncDataBuffersIfNeeded();
                syncMetadataIfNeeded();
                break;
            case 2002:
                syncDataBuffersIfNeeded();
                syncMetadataIfNeeded();
                break;
            default:
                // Any other code is only logged and then dropped.
                Logger.error("DataBufferManager", "We shouldn't be here!");
                break;
        }
    }

    /**
     * Requests balance, milestones and store independently, each when its last success is over 6
     * hours old. Nothing is requested unless the controller's gate is Available; the metadata
     * check does not look at the gate.
     */
    private void syncDataBuffersIfNeeded() {
        String.format(Locale.US, "--> performDataBufferSyncsIfNecessary(%s)", "false");
        if (syncer.gateState == GateStateEnum.Available) {
            long now = System.currentTimeMillis();
            // A missing key defaults to 0, which makes the elapsed time equal to now. A sync that
            // has never succeeded therefore fires.
            long timeSinceMilestones = now - getStoreFacade().getLongValue("last_data_buffer_milestones_success_time", 0L);
            long timeSinceStore = now - getStoreFacade().getLongValue("last_data_buffer_store_success_time", 0L);
            long timeSinceBalance = now - getStoreFacade().getLongValue("last_data_buffer_balance_success_time", 0L);

            // 1000 * 60 * 60 * 6 = 21,600,000 ms, which fits in an int. For example, a success 7
            // hours ago gives 25,200,000, so a request is made. A negative result, from a stored
            // time later than now, also forces a request.
            if (timeSinceBalance > 1000 * 60 * 60 * 6 || timeSinceBalance < 0) {
                syncer.requestBalance();
            }

            // The three checks do not depend on each other. One pass can issue anywhere from zero
            // to three requests, in the order balance, milestones, store.
            if (timeSinceMilestones > 1000 * 60 * 60 * 6 || timeSinceMilestones < 0) {
                syncer.requestCheckInMilestones();
            }

            if (timeSinceStore > 1000 * 60 * 60 * 6 || timeSinceStore < 0) {
                syncer.requestStore();
            }
        }
    }

    private void syncMetadataIfNeeded() {
        String.format(Locale.US, "--> performMetadataSyncIfNecessary(%s)", "false");

        // Keyed on the last metadata check time rather than a success time. A missing key again
        // gives an elapsed time equal to now.
        long timeSinceMetadata = System.currentTimeMillis() - getStoreFacade().getLongValue("last_data_buffer_metadata_check_time", 0L);

        // 1000 * 60 * 60 * 24 = 86,400,000 ms. For example, a last check 25 hours ago gives
        // 90,000,000, so a request is made. A negative elapsed time also forces one.
        if (timeSinceMetadata > 1000 * 60 * 60 * 24 || timeSinceMetadata < 0) {
            syncer.requestMetadataCheck();
        }
    }

    @Override
    public final Context getContext() {
        return super.getEngine().getContext();
    }

    @Override
    public final StoreFacade getStoreFacade() {
        // Returns the same store the engine handed to preferences in onEngineReady. The sync
        // checks read their timestamps through this method.
        return super.getEngine().getEngine();
    }

    /**
     * On the worker thread the task runs synchronously before this method returns. From any other
     * thread it is posted to the scheduler and runs later, so the handlers are touched only on the
     * worker thread.
     */
    private void runOnServiceThread(Runnable task) {
        if (Thread.currentThread() != workerThread) {
            getScheduler().post(task);
        } else {
            task.run();
        }
    }

    @Override
    public final DataBufferController getServiceOptions() {
        return syncer;
    }

    @Override
    public final void queryProfile(final String phoneNumber, final String countryCode, final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Verify returning false means the request was not started, so the caller gets
                // BadRequest right away.
                if (!verifier.verify(phoneNumber, countryCode, callback)) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    @Override
    public final void connectCarrier(final String phoneNumber, final CarrierEnum carrier, final String verificationCode, final boolean forceTransfer, final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // The same fallback as queryProfile: a false result from the registrar becomes
                // BadRequest on the callback.
                if (!(registrar.register(phoneNumber, carrier, verificationCode, forceTransfer, callback))) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    @Override
    public final void purchaseStoreItem(final StoreItem item, final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (!redeemer.requestRedeem(item, callback)) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });

    }

    @Override
    public final void initialize(final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // There is no BadRequest fallback here; any response is left to the handler.
                metadataFetcher.requestStore(callback);
            }
        });
    }

    @Override
    public final void cancel(final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Calls requestBalance despite the method's name. There is no fallback when the
                // request is refused.
                balanceFetcher.requestBalance(callback);
            }
        });
    }

    @Override
    public final void reset(final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Passes the network monitor along with the callback. After run2 that monitor is
                // null.
                checkInHandler.sendMetadata(callback, networkContextMonitor);
            }
        });
    }

    @Override
    public final void retry(final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (!milestoneFetcher.requestCheckIn(callback)) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    @Override
    public final void load(final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // There is no fallback here; any response comes from the handler.
                storeFetcher.requestCheckInMilestones(callback);
            }
        });
    }

    @Override
    public final void save(final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (!bonusCollector.requestCollectBonus(callback)) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    @Override
    public final void checkInMilestone(final CheckInMilestoneItem milestone, final ResponseCallback callback) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (!milestoneCollector.requestCollectMilestone(milestone, callback)) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    /**
     * Each call returns a new inner instance bound to this manager. Its methods read the manager's
     * fields, so they need onEngineReady to have run first.
     */
    public final StateSender getStateSender() {
        return new StateSender();
    }

    /**
     * Debug command 24: writes the state the data buffer requests depend on to the log.
     */
    public final class StateSender {
        public final void sendSimState() {
            // Reads contextState from the monitor at call time, so the log shows the current
            // state, not a snapshot.
            NetworkContextState state = networkContextMonitor.contextState;
            Logger.format("DataBuffer SIM state: present [%b], operator [%s], mcc [%s], mnc [%s], country [%s]",
                    state.simPresent, state.simOperatorName, state.simMcc, state.simMnc, state.simCountryIso);
        }

        public final void sendDeviceInfo() {
            Logger.format("DataBuffer device: [%s %s], Android [%s]", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
        }

        public final void sendCarrierInfo() {
            // Keys that are not stored print as empty brackets, because the default is the empty
            // string.
            Logger.format("DataBuffer carrier: [%s], phone verified [%s]", preferences.getStringValue("data_buffer_carrier", ""),
                    preferences.getStringValue("data_buffer_phone_number_verified", ""));
        }

        public final void sendNetworkInfo() {
            NetworkContextState state = networkContextMonitor.contextState;
            Logger.format("DataBuffer network: connected [%b], roaming [%s], operator [%s], wifi [%b]",
                    state.connected, state.roaming, state.operatorName, state.wifiConnected);
        }
    }
}

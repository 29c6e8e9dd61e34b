package com.velnovel.android.da.service.engine.sharedplan;

import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.control.SharedPlanConfigSource;

/**
 * Holds the Shared Plan configuration.
 *
 */
public class SharedPlanManager extends ThreadedComponent implements SharedPlanConfigSource, Marker {



    /**
     * The same instance is returned by every getSharedPlanConfig call. Changes made through it are
     * seen by all callers.
     */
    private final SharedPlanPlanConfig config = new SharedPlanPlanConfig();


    // Singleton Stuff
    private static SharedPlanManager instance;

    /**
     * Creates the single instance on first use; the lock is taken only while it is still null.
     */
    public static SharedPlanManager getInstance() {
        if (instance == null) {
            synchronized(SharedPlanManager.class) {
                if (instance == null) {
                    instance = new SharedPlanManager();
                }
            }
        }
        return instance;
    }


    /**
     * Reporting was turned off. A shared plan needs reporting, so the shared configuration is
     * marked unconfigured.
     */
    public static void onReporterDisabled() {
        SharedPlanManager manager = instance;
        if (manager != null) {
            manager.config.setIsConfigured(false);
        }
    }


    private SharedPlanManager(){
        // Starts unconfigured; nothing in this class sets it configured.
        config.setIsConfigured(false);


    }



    /**
     * run2 and onEngineReady have empty bodies and do no work.
     */
    @Override
    public final void run2() {


    }

    @Override
    public final void onEngineReady(Engine engine) {

    }

    @Override
    public final SharedPlanPlanConfig getSharedPlanConfig(){
        return config;
    }

}

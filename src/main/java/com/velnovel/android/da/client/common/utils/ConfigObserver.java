package com.velnovel.android.da.client.common.utils;

import com.velnovel.android.da.common.sdk.entities.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is intended to be extended to provide observers for changes to the remote config
 */
public abstract class ConfigObserver {

    public interface Listener {

        /** This method will be called whenever the listeners are notified of a config change */
        void onConfigChanged();
    }

    /**
     * Static fields, so all subclasses share one config and one listener list.
     */
    protected static RemoteConfig config;
    protected static List<Listener> listeners;

    /** Indicates whether the config has been loaded */
    protected static boolean loaded = false;

    /** Indicates whether a newly added listener is notified right away */
    protected static boolean ready = false;

    public static void addListener(Listener observer) {
        if (listeners == null)
            listeners = new ArrayList<>();
        // Duplicates are kept, so a listener added twice is called twice. Once ready is set, a new
        // listener is called immediately.
        listeners.add(observer);

        if (ready)
            observer.onConfigChanged();
    }

    public static void removeListener(Listener observer) {
        if (listeners != null)
            listeners.remove(observer);
    }

    protected static void notifyListeners() {
        if (listeners != null)
            for (Listener listener : listeners)
                listener.onConfigChanged();
    }

    /** Whether the config has been loaded */
    public static boolean isLoaded() {
        return loaded;
    }
}

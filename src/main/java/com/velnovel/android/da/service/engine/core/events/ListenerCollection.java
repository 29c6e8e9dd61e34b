/*
 * A list of listeners that registers and unregisters entries while holding a lock on the
 * collection itself, refusing null and duplicate registrations. Duplicates are detected through
 * matches, which defaults to equals and can be overridden to change what counts as the same
 * listener.
 */
package com.velnovel.android.da.service.engine.core.events;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class ListenerCollection<T> extends ArrayList<T> {

    /**
     * Scans for a matching listener first; a duplicate is logged as an error and not added, so
     * registering the same listener twice leaves one entry.
     */
    public final void register(T listener) {
        requireNonNull(listener);

        synchronized (this) {
            boolean isDuplicated = false;
            Iterator<T> iterator = iterator();
            while (iterator.hasNext()) {
                T each = iterator.next();
                if (matches(each, listener)) {
                    isDuplicated = true;
                    Logger.error("EventListenerCollection",
                            "Same listener has already been registered.");
                    break;
                }
            }

            if (!isDuplicated) {
                add(listener);
                new StringBuilder("Added listener: ").append(listener);
            }
        }
    }

    /**
     * Removes only the first matching entry, by its index; an unknown listener is logged as an
     * error and leaves the list unchanged.
     */
    public final void unregister(T listener) {
        requireNonNull(listener);

        synchronized (this) {
            int position = -1;
            int index = 0;

            Iterator<T> iterator = iterator();
            while (iterator.hasNext()) {
                T each = iterator.next();
                if (matches(each, listener)) {
                    position = index;
                    break;
                }
                index++;
            }

            if (position >= 0) {
                remove(position);
                new StringBuilder("Removed listener: ").append(listener);
            } else {
                Logger.error(
                        "EventListenerCollection",
                        "Could not find the registered listener: " + listener);
            }
        }
    }

    public boolean matches(T listener, T other) {
        return listener.equals(other);
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException for a null listener.
     */
    private static void requireNonNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Invalid listener: " + object);
        }
    }

}

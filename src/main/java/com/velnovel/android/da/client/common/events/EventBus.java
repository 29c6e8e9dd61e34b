package com.velnovel.android.da.client.common.events;

import java.util.Observable;
import java.util.Observer;

/**
 * In-process events for the screens. Each channel is an Observable that the resumed
 * UsageViewBaseActivity observes (it adds its observers on resume and deletes them on pause). An
 * event posted while nobody observes a channel is kept and handed to the next observer added, so
 * a screen that comes back after a system broadcast or a settings change still hears of it.
 */
public final class EventBus
{
    /** Events with no action in the screens. */
    public static final Channel generalEvents = new Channel();
    /** The usage shown must move to the latest interval. */
    public static final Channel refreshEvents = new Channel();
    /** Plan settings changed: the plan options and interval menu are reset. */
    public static final Channel planEvents = new Channel();

    /** Posted by GenericBroadcastReceiver when the system time changes. */
    public static final Event SystemTimeChanged = new Event(refreshEvents);
    /** Posted by GenericBroadcastReceiver when the system locale changes. */
    public static final Event SystemLocaleChanged = new Event(generalEvents);

    public static final EventBus INSTANCE = new EventBus();

    private EventBus()
    {
    }

    /**
     * Called when the settings screen is left: plan settings (alignment, region) may have changed,
     * so the screen that comes back resets its plan options.
     */
    public void onActivityPaused()
    {
        planEvents.post(null);
    }

    public static final class Channel extends Observable
    {
        private boolean pending;
        private Object pendingArg;

        public synchronized void post(final Object arg)
        {
            if (countObservers() == 0)
            {
                pending = true;
                pendingArg = arg;
                return;
            }
            setChanged();
            notifyObservers(arg);
        }

        @Override
        public synchronized void addObserver(final Observer observer)
        {
            super.addObserver(observer);
            if (pending)
            {
                pending = false;
                final Object arg = pendingArg;
                pendingArg = null;
                setChanged();
                notifyObservers(arg);
            }
        }
    }

    public static final class Event
    {
        private final Channel channel;

        Event(final Channel channel)
        {
            this.channel = channel;
        }

        public void post()
        {
            channel.post(this);
        }
    }
}

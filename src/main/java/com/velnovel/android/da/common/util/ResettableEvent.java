package com.velnovel.android.da.common.util;

/**
 * Monitor-based signal. autoReset is never set to true in this class, so a signal stays set until
 * reset().
 */
public final class ResettableEvent {
	private boolean signaled = false;
	private boolean autoReset = false;

	/**
	 * Waits for the event to be signaled for up to the given timeout (in milliseconds) -- if the event has not yet been signaled, and the timeout expires, then
	 * the method returns false, else returns true if the event was signaled (and auto-reset if necessary).
	 * 
	 * @param timeoutMillis
	 *          the number of milliseconds to wait for a signal.
	 * @return false if the wait timed out before receiving a signal, true otherwise.
	 */
	public synchronized boolean awaitSignal(long timeoutMillis) {
		final long deadlineMillis = System.currentTimeMillis() + timeoutMillis;
		while (!signaled) {
			long remainingTimeMillis = deadlineMillis - System.currentTimeMillis();
			if (remainingTimeMillis <= 0) {
				break;
			}

			try {
				// The loop absorbs spurious wakeups and recomputes the remaining time. Interrupts
				// are swallowed, and a zero or negative timeout returns the current state at once.
				wait(remainingTimeMillis);
			} catch (InterruptedException e) {
				// No handling needs to be done.
			}
		}

		boolean hasSignal = signaled;

		if (autoReset) {
			signaled = false;
		}

		return hasSignal;
	}

	/**
	 * Sets the signaled state and notifies all threads waiting on this event.
	 */
	public synchronized void signal() {
		signaled = true;
		notifyAll();
	}

	/**
	 * Resets the signaled state for this event. Calls to awaitSignal will be blocked until the next signal.
	 */
	public synchronized void reset() {
		signaled = false;
	}
}

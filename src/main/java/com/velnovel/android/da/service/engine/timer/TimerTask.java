package com.velnovel.android.da.service.engine.timer;

import android.os.Handler;

import java.util.concurrent.ScheduledFuture;

/**
 * Defines a unit of timed work. Each run sends the given message to the given Handler.
 * 
 */
public final class TimerTask implements Runnable {
    private Handler handler;
    private int message;
    
    /** Maintains a reference to the corresponding Future object.*/
    ScheduledFuture<?> future;
    
    /** True if this task has been scheduled, false otherwise. */
    public volatile boolean scheduled;
    
    /** Determines whether the timer task is one-shot (or repetitive).*/
    boolean oneShot;
    
    /**
     * Creates a new TimerTask.
     * 
     * @param handler the handler that receives the message
     * @param msg the message code to send
     */
    public TimerTask( Handler handler, int msg ) throws NullPointerException {
        // Fails at construction so run never has to check for a null handler.
        if (handler == null) {
            throw new NullPointerException("Task Handler can not be null.");
        }
        
        this.handler = handler;
        this.message = msg;
        this.future = null;
        this.scheduled = false;
        // TimerManager sets scheduled, future and oneShot when the task is started.
        this.oneShot = false;
    }

    @Override
    public final void run() {
        new StringBuilder().append("Sending message").append(" for ").append(this).append(".");
        // Only the message code is sent, with no arguments or object attached.
        this.handler.sendMessage(this.handler.obtainMessage( this.message ));
        // Only one-shot tasks clear scheduled after running, so startTimer can schedule them
        // again. Periodic tasks stay scheduled until stopTimer.
        if (this.oneShot) {
            this.scheduled = false;
        }
    }
    
    @Override
    public final String toString() {
        return "Task[handler: " + this.handler + ", message: " + this.message + "]";
    }
}

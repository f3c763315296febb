package com.microsoft.azure.engagement.service;

import android.os.Handler;

/**
 * A task that a Scheduler runs once after a delay; it is scheduled until it runs or is cancelled.
 */
public abstract class DelayedTask implements Runnable {
    /**
     * The handler it waits on, null while not scheduled.
     */
    Handler handler;

    /**
     * Clears handler before running, so isScheduled is false inside run and run may schedule the
     * task again.
     */
    final Runnable trigger = new Runnable() {
        @Override
        public void run() {
            handler = null;
            DelayedTask.this.run();
        }
    };

    public final boolean isScheduled() {
        return handler != null;
    }

    /**
     * Cancelling a task that is not scheduled does nothing.
     */
    public final void cancel() {
        if (handler != null) {
            handler.removeCallbacks(trigger);
            handler = null;
        }
    }
}

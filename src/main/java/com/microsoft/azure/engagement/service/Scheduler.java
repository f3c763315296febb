/*
 * Posts DelayedTask triggers on the main looper.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.os.Handler;

/**
 * Runs delayed tasks on the main looper.
 */
public final class Scheduler {
    private final Handler handler;

    public Scheduler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void schedule(DelayedTask task, long delayMillis) {
        // Cancelling first means that rescheduling a pending task moves its run to the new delay
        // instead of running it twice.
        task.cancel();
        task.handler = handler;
        handler.postDelayed(task.trigger, delayMillis);
    }
}

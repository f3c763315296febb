package com.microsoft.azure.engagement.service;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log.
 */
public final class EngagementLogger {
    /**
     * One tag for every level, so filtering the log on "engagement" shows all messages.
     */
    private static final String TAG = "engagement";

    /**
     * Whether detailed messages, such as each message sent, are logged.
     */
    public static boolean verbose;

    /**
     * No instance state, so every instance writes to the same log.
     */
    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }
}

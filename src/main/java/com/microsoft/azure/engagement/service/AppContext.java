package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context that EngagementService hands over, and a handler on the main
 * looper.
 */
public final class AppContext {
    private static Context context;
    private static Handler mainHandler;

    private AppContext() {
    }

    static void setContext(Context context) {
        // Keeps the application context, never the one passed in, so a service or activity is not
        // held here.
        AppContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so that concurrent first calls share one handler.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}

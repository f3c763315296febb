/*
 * Shared setup for tests against the test backend. Each test gets a fresh backend before it runs,
 * builds a connection string that points at it, creates EngagementService through Robolectric and
 * reaches its channel. It then inspects results through the channel's database, its preferences
 * and the recorded broadcasts. After each test the service is destroyed and the backend stopped.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.microsoft.azure.engagement.EngagementConfiguration;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;

/**
 * Starts the backend stand-in on a free port, and EngagementService as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    /**
     * The backend is started with these, so connection strings built from them are accepted.
     */
    static final String APP_ID = "app";
    static final String KEY_ID = "key";
    static final String KEY_SECRET = "secret";

    Backend backend;
    ServiceController<EngagementService> controller;
    SpoolingChannel channel;

    @Before
    public void startBackend() throws IOException {
        startBackend(0);
    }

    /**
     * Called with a saved port to restart the backend where an existing connection string still
     * points.
     */
    void startBackend(int port) throws IOException {
        backend = Backend.start(port, APP_ID, KEY_ID, KEY_SECRET, Paths.get("stubs/backend/data"));
    }

    @After
    public void stopBackend() {
        // Destroyed first, so the channel is closed before its backend goes away.
        if (controller != null) {
            controller.destroy();
        }
        backend.stop();
    }

    /**
     * Reads the backend's current port, so call it only after the backend has started.
     */
    String connectionString(String appId, String keySecret) {
        return "Endpoint=http://127.0.0.1:" + backend.getPort() + ";AppId=" + appId + ";KeyId=" + KEY_ID
                + ";KeySecret=" + keySecret;
    }

    /**
     * Creates the service with that configuration and takes the channel from its binder.
     */
    void startService(EngagementConfiguration config) {
        // Set before create, because onCreate reads the configuration.
        ConfigHolder.setConfiguration(config);
        controller = Robolectric.buildService(EngagementService.class).create();
        // Calling onBind directly returns the LocalBinder, whose channel the tests then drive.
        channel = ((EngagementService.LocalBinder) controller.get().onBind(new Intent())).getChannel();
    }

    void startService(String connectionString) {
        EngagementConfiguration config = new EngagementConfiguration();
        config.setConnectionString(connectionString);
        startService(config);
    }

    /**
     * Runs the main looper, where replies to the real requests arrive, until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 s. idle() runs only tasks already due, so delayed tasks need idleFor,
        // and the sleep lets network threads deliver their replies.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * The rows in the channel's spool.
     */
    static long spooled() {
        // Opens the channel's database file separately and read-only, and closes it after counting
        // the rows of table spool.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("engagement.channel.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "spool");
        } finally {
            db.close();
        }
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("engagement.channel", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric records each broadcast the application sends; this keeps those with the given
     * action, in the order they were sent.
     */
    static List<Intent> broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    static XmlElement event(String name) {
        XmlElement event = new XmlElement("event");
        event.setAttribute("name", name);
        return event;
    }
}

package com.microsoft.azure.engagement.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.microsoft.azure.engagement.EngagementNativePushToken;
import com.microsoft.azure.engagement.storage.EngagementStorage;

import java.io.UnsupportedEncodingException;

/**
 * Spools outgoing messages in local storage and sends them through ApiClient, driven by a state
 * machine held in the state field.
 */
public final class SpoolingChannel implements EngagementStorage.ErrorListener {

    // handler used to post delayed checks
    static Handler handler = AppContext.getMainHandler();

    /********************************************************
     * State machine starts here
     ********************************************************/

    private final ChannelState killedState = new NoOpState() {
        // Killed is terminal: every event returns this state, and it counts as idle so nothing
        // waits on it.
        @Override
        public boolean isIdle() {
            return true;
        }

        @Override
        public String toString() {
            return "Killed";
        }
    };

    final ChannelState disconnectedState = new DisconnectedState(this);
    final ChannelState enabledState = new EnabledState(this);

    private final ChannelState softDisabledState = new SoftDisabledState(this);

    /**
     * Reached only after storage and preferences were cleared, so it counts as idle and only
     * answers close and release.
     */
    private final ChannelState hardDisabledState = new NoOpState() {
        @Override
        public ChannelState close() {
            // Storage is closed here because the active states' close is not inherited by this
            // anonymous state.
            storage.close();
            return killedState;
        }

        @Override
        public ChannelState release() {
            notifyListener();
            return this;
        }

        @Override
        public boolean isIdle() {
            return true;
        }

        @Override
        public String toString() {
            return "HardDisabled";
        }
    };

    final ChannelState uninitState = new UninitState(this);

    /**
     * Always replaced by the value an event returns; every public method assigns state from that
     * return.
     */
    ChannelState state;

    /********************************************************
     * State machine ends here
     ********************************************************/

    /**
     * the spooling storage
     */
    final EngagementStorage storage;

    /**
     * the local settings store
     */
    final SharedPreferences preferences;

    /**
     * used for scheduling delayed flush when throttling
     */
    final Scheduler scheduler;

    /**
     * the actual connection used to send requests to the server
     */
    final ApiClient connection;

    /**
     * Logger
     */
    final EngagementLogger logger;

    /**
     * Counter to send sequence numbers to ApiClient
     */
    int requestSequence;

    /**
     * Counter to send sequence numbers to ApiClient
     */
    int tokenSequence;

    /**
     * The connection string
     */
    ConnectionString connectionString;

    /**
     * The batch being currently sent
     */
    LogElement pendingBatch;

    /**
     * The value of retry delay in milliseconds (time between two successive batches); if zero
     * <code>lastResponseTime</code> is ignored
     */
    long retryDelay = 0;

    /**
     * Time of the last response from the server
     */
    long lastResponseTime;

    /**
     * Whether the channel has been enabled
     */
    boolean enabled;

    /**
     * The registered listener
     */
    private ConnectionListener listener;

    /**
     * Constructor
     *
     * @param connection The Connection
     */
    public SpoolingChannel(ApiClient connection) {
        this.connection = connection;

        // Default row values handed to storage: an empty xml and a zero timestamp.
        ContentValues initialValues = new ContentValues();
        initialValues.put("xml", "");
        initialValues.put("timestamp", 0L);

        // init engagement storage
        Context appContext = AppContext.getContext();
        // Database name, version and table name are fixed; changing them leaves rows spooled under
        // the old ones unread.
        storage = new EngagementStorage(appContext, "engagement.channel.db", 2, "spool", initialValues, this);

        // init preferences
        preferences = appContext.getSharedPreferences("engagement.channel", Context.MODE_PRIVATE);

        // init scheduler
        scheduler = new Scheduler(appContext);

        // init logger
        logger = new EngagementLogger();

        // Until a connection string arrives the channel stays uninitialized and only spools
        // locally.
        state = uninitState;
    }

    public final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Checks the size of supplied string against the maximum content length
     *
     * @return true if string size is considered well-within limit; false otherwise.
     */
    static boolean fitsInLimit(String entry) {
        // Size is counted in UTF-8 bytes, not chars, so a 40000-char string of 2-byte characters
        // (80000 bytes) is rejected.
        long size;
        try {
            size = entry.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this exception is not expected.
            throw new RuntimeException(e);
        }
        // Strict limit: exactly 65536 bytes is rejected, 65535 accepted.
        return size < 65536L;
    }

    void sendBatch(LogElement logElement) {
        // Each batch gets a new sequence; a response whose sequence no longer matches
        // requestSequence is ignored by onBatchResult.
        final int sequence = ++requestSequence;
        // Non-null pendingBatch blocks further sends until a matching success clears it.
        pendingBatch = logElement;
        connection.sendLog(pendingBatch, new ApiClient.Callback() {
            @Override
            public void onResponse(ApiClient.Response response) {
                // Recorded before dispatch so the throttle delay counts from this response,
                // success or failure.
                lastResponseTime = SystemClock.elapsedRealtime();
                // The response goes to whatever state is current when it arrives, which may no
                // longer be Enabled.
                state = state.onBatchResult(sequence, response);
            }
        });
    }

    /**
     * Adds <code>toffset</code> attribute to specified element, the value of which is the number
     * of milliseconds elapsed since the specified timestamp
     *
     * @param message   the stanza to add the timestamp to
     * @param timestamp a "past" instant in ms since epoch
     */
    static void addTimeOffset(XmlElement message, long timestamp) {
        // Example: a message stored at 1000 ms and sent at 4500 ms gets toffset 3500.
        message.setAttribute("toffset", String.valueOf(System.currentTimeMillis() - timestamp));
    }


    final void notifyListener() {
        // Throws if no listener was set before a release path is reached.
        listener.onConnectionReleased();
    }

    /********************************************************
     * PUBLIC API
     ********************************************************/

    /**
     * Shuts down this channel instance. Note that the persistent data is NOT erased by calling
     * this method.
     */
    public final void close() {
        state = state.close();
    }

    /**
     * Sets the connection string
     *
     * @param config The required config
     */
    public final void setConnectionString(ConnectionString config) {
        state = state.setConnectionString(config);
    }

    /**
     * Enable/disable connection
     *
     * @param enabled Whether to enable connection
     */
    public final void setEnabled(boolean enabled) {
        // Recorded even while uninitialized so UninitState can enable once a connection string
        // arrives.
        this.enabled = enabled;
        if (enabled) {
            state = state.enable();
        } else {
            // Disabling is treated as a network loss, not a hard disable.
            state = state.networkLost();
        }
    }

    public final void storeSetting(String slot) {
        // A slot already in preferences is pending, so a duplicate request is dropped.
        if (!preferences.contains(slot)) {
            state = state.storeSetting(slot);
        }
    }


    /**
     * Sets the minimum delay, in milliseconds, between two successive batches
     */
    public final void setRetryDelay(long retryDelay) {
        // Negative delays are clamped to zero, which disables throttling.
        this.retryDelay = Math.max(0L, retryDelay);
        // Lets Enabled reschedule a pending flush under the new delay.
        state = state.throttle();
    }

    /**
     * A callback method to notify the channel of a possible storage error
     */
    @Override
    public final void onError(String method, RuntimeException e) {
        // storage errors are ignored
    }

    /**
     * Add the specified message to the pending queue; if applicable, send it or add it to next
     * request
     *
     * @param message The message to send
     */
    public final void send(XmlElement message) {
        state = state.sendMessage(message, System.currentTimeMillis());
    }

    /**
     * Broadcasts the application id while the connection is enabled
     */
    public final void broadcastAppId() {
        state = state.broadcastAppId();
    }

    /**
     * Releases the connection once nothing is left to send
     */
    public final void release() {
        state = state.release();
    }

    /**
     * Updates the push token
     */
    public final void setPushToken(EngagementNativePushToken pushToken) {
        state = state.setPushToken(pushToken);
    }

    /**
     * Shared behavior of states that own storage: spool messages, persist token and setting
     * requests, and close storage on exit.
     */
    abstract class ActiveState extends NoOpState {
        @Override
        public final ChannelState close() {
            storage.close();
            return killedState;
        }

        @Override
        public ChannelState sendMessage(XmlElement message, long timestamp) {
            // Oversized messages are silently dropped and get no sequence.
            if (fitsInLimit(message.toXml())) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("xml", message.toXml());
                initialValues.put("timestamp", timestamp);
                long key = storage.put(initialValues);
                // The storage key becomes the message sequence so a successful batch can delete
                // exactly these rows.
                message.setSequence(key);
            }
            return this;
        }

        @Override
        public ChannelState setPushToken(EngagementNativePushToken pushToken) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("token.value", pushToken.getToken());
            editor.putInt("token.type", pushToken.getType().ordinal());
            // Persisted so the token survives restart and is registered on the next enable.
            editor.commit();
            return this;
        }

        @Override
        public ChannelState storeSetting(String slot) {
            // An empty value marks the slot as pending; presence alone matters.
            preferences.edit().putString(slot, "").commit();
            return this;
        }


        @Override
        public ChannelState release() {
            // Checks the channel's current state, which may differ from this one.
            if (state.isIdle()) {
                notifyListener();
            }
            return this;
        }

        @Override
        public boolean isIdle() {
            // Idle only when no spooled messages and no pending settings or token remain.
            return storage.isEmpty() && preferences.getAll().isEmpty();
        }

        @Override
        public ChannelState setConnectionString(ConnectionString config) {
            connectionString = config;
            connection.setConfig(config);
            connection.setAppId(config.getAppId());
            return this;
        }

        @Override
        public ChannelState setEnabled(boolean enabled) {
            // Enabled here means gone: true clears all local data and moves to HardDisabled, false
            // keeps data in SoftDisabled.
            LocationReporter.getInstance().reset();

            notifyListener();
            if (enabled) {
                // Order matters: the listener is notified before the data is cleared.
                storage.clear();
                preferences.edit().clear().commit();
                return hardDisabledState;
            } else {
                return softDisabledState;
            }
        }
    }
}

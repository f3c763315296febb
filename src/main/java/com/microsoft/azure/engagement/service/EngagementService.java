/*
 * An Android service that owns one SpoolingChannel for its lifetime. onCreate builds the channel
 * from the configuration in ConfigHolder and starts the location reporter. onStartCommand passes
 * real-time location fixes to that reporter, and bound clients in the same process reach the
 * channel through LocalBinder. onDestroy closes the channel, and the channel's release callback
 * stops the service.
 */
package com.microsoft.azure.engagement.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import com.microsoft.azure.engagement.EngagementConfiguration;

/**
 * Starts the channel and the real-time location reporter with the configuration that the
 * application set in ConfigHolder.
 */
public class EngagementService extends Service {
    private SpoolingChannel channel;

    /**
     * What a client in the same process gets when it binds.
     */
    public final class LocalBinder extends Binder {
        public SpoolingChannel getChannel() {
            return channel;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.setContext(getApplicationContext());
        EngagementConfiguration config = ConfigHolder.getConfiguration();
        // Parsed even when the string is null, so in that case the location reporter gets a null
        // app id.
        ConnectionString connectionString = new ConnectionString(config.getConnectionString());

        channel = new SpoolingChannel(new ApiClient());
        channel.setListener(new ConnectionListener() {
            @Override
            public void onConnectionReleased() {
                stopSelf();
            }
        });
        // Without a connection string the channel is only enabled, and it keeps what it is given
        // until setConnectionString is called.
        if (config.getConnectionString() != null) {
            channel.setConnectionString(connectionString);
        }
        channel.setEnabled(true);

        LocationReporter locationReporter = LocationReporter.getInstance();
        locationReporter.setAppId(connectionString.getAppId());
        locationReporter.start(config, connectionString);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents with this action carry a fix, under LocationManager.KEY_LOCATION_CHANGED.
        // Any other intent, or a null one, only reaches the default handling.
        if (intent != null && "com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED".equals(intent.getAction())) {
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                LocationReporter.getInstance().handleLocation(location);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        channel.close();
        super.onDestroy();
    }
}

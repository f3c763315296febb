/*
 * Runs the whole client once from end to end, for its printed output rather than for assertions.
 * It configures EngagementService, listens for its broadcasts, and sends two events, a push token,
 * a setting and a location fix through it. It then turns the main looper until the replies are in
 * or 15 seconds pass, and destroys the service.
 */
package com.microsoft.azure.engagement.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.EngagementNativePushToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The README's start: does the app's part around EngagementService in its host, Robolectric,
 * with the connection string of the system property engagement.connectionString and real-time
 * location reporting on. It is run by
 * name (mvn test -Dtest=AppRun); surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Set once a MESSAGE broadcast arrives, which is the answer to the stored setting.
     */
    private boolean settingReceived;
    /**
     * The status line of the reply to the real-time location request, caught by the CookieHandler.
     */
    private String locationReply;

    @Test
    public void run() throws Exception {
        EngagementConfiguration config = new EngagementConfiguration();
        // Without the property the string is null, and the channel stays without a connection
        // string.
        config.setConnectionString(System.getProperty("engagement.connectionString"));
        config.setRealtimeLocationReport(true);
        ConfigHolder.setConfiguration(config);

        // HttpURLConnection hands the headers of each reply it gets to the CookieHandler
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
                // In HttpURLConnection's header map the null key holds the status line, such as
                // "HTTP/1.1 200 OK", so this records how the /rtloc request was answered.
                if (uri.getPath().endsWith("/rtloc")) {
                    locationReply = headers.get(null).get(0);
                }
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.microsoft.azure.engagement.intent.action.APPID_GOT");
        filter.addAction("com.microsoft.azure.engagement.intent.action.MESSAGE");
        // Registered before the service is created, so no broadcast from it is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Received " + intent.getAction() + " " + intent.getExtras());
                settingReceived |= intent.getAction().endsWith("MESSAGE");
            }
        }, filter);

        Intent intent = new Intent(app, EngagementService.class);
        // create runs onCreate, which reads the configuration set above. startCommand(0, 1)
        // delivers the start intent, which carries no location action.
        ServiceController<EngagementService> controller =
                Robolectric.buildService(EngagementService.class, intent).create().startCommand(0, 1);
        // A direct onBind call returns the LocalBinder, which gives the run the service's own
        // channel.
        SpoolingChannel channel = ((EngagementService.LocalBinder) controller.get().onBind(intent)).getChannel();

        XmlElement start = new XmlElement("event");
        start.setAttribute("name", "app-start");
        channel.send(start);
        XmlElement click = new XmlElement("event");
        click.setAttribute("name", "button-click");
        channel.send(click);
        channel.setPushToken(new EngagementNativePushToken("demo-push-token", EngagementNativePushToken.Type.GCM));
        channel.storeSetting("welcome");

        // a network fix, as Android hands it to the service
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(30f);
        Intent fixIntent = new Intent(app, EngagementService.class)
                .setAction("com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix);
        // The second start command carries the action that onStartCommand checks, so the fix
        // reaches LocationReporter.handleLocation.
        controller.withIntent(fixIntent).startCommand(0, 2);

        // the replies arrive on the main looper
        long deadline = System.currentTimeMillis() + 15000;
        // The loop ends when the setting has been broadcast, the channel has nothing left to send
        // and the location reply has come, or after 15 seconds. The sleep gives network threads
        // time to answer.
        while (!(settingReceived && channel.state.isIdle() && locationReply != null)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Location fix " + fix.getLatitude() + "," + fix.getLongitude()
                + (locationReply != null ? " received by the stand-in: " + locationReply : " not received"));
        System.out.println("Channel state: " + channel.state + (channel.state.isIdle() ? ", nothing left to send" : ", still waiting"));
        // Destroying runs onDestroy, which closes the channel.
        controller.destroy();
    }
}

/*
 * Drives the LocationReporter singleton under Robolectric: fixes are simulated on the shadow of
 * the reporter's own LocationManager, the service intents they start are fed back through the
 * service controller, and the /rtloc forms recorded by the test backend are checked. setUp makes
 * the reporter exist, enables the network and GPS providers, resets it and grants both location
 * permissions; each test then starts its own service with a chosen configuration. The tests cover
 * the configuration and manifest meta-data switches, how foreground, background and permissions
 * change which providers are requested, dropping a fix older than one already posted, and a 401
 * ending all updates.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.microsoft.azure.engagement.EngagementConfiguration;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationReporterTest extends BackendTestBase {
    /**
     * Action of the intents built by hand in gpsFixIsPostedAndAnOlderFixIsNot, which carry the
     * Location under LocationManager.KEY_LOCATION_CHANGED straight to the service.
     */
    private static final String ACTION = "com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocationReporter reporter;
    private ShadowLocationManager locationManager;
    /**
     * Raised before each startCommand, and also used to date each network fix a minute later than
     * the one before it.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // the reporter is made once per sandbox, by the first service, and keeps the
        // LocationManager of the application of that time
        startService(config(KEY_SECRET, false, false));
        // Only the singleton reporter this service made is wanted, so the service itself is
        // destroyed at once.
        controller.destroy();
        reporter = LocationReporter.getInstance();
        // The field is read by reflection because the fixes must be simulated on the very
        // LocationManager the reporter registered with, not on the current application's one.
        Field field = LocationReporter.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        locationManager = shadowOf((LocationManager) field.get(reporter));
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        reporter.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Fine reporting is always on here, so whether GPS is requested depends only on the realtime
     * and background flags and on foreground or background.
     */
    private EngagementConfiguration config(String keySecret, boolean realtime, boolean background) {
        EngagementConfiguration config = new EngagementConfiguration();
        config.setConnectionString(connectionString(APP_ID, keySecret));
        config.setRealtimeLocationReport(realtime);
        config.setBackgroundRealtimeLocationReport(background);
        config.setFineRealtimeLocationReport(true);
        return config;
    }

    /**
     * Only provider, time and latitude vary; longitude 2.35 and accuracy 25 are fixed so
     * assertNetworkFixPosted can check them in the posted geoloc.
     */
    private static Location fix(String provider, long time, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setAccuracy(25f);
        return location;
    }

    /**
     * Hands the service intents that the PendingIntent started to the service, as Android would.
     */
    private void deliverStartedServices() {
        // Drains every queued start, giving each a fresh id: two pending intents after startId 0
        // run as ids 1 and 2.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * True while the shadow holds any location request for the provider, that is, while the
     * reporter is registered for it.
     */
    private boolean updating(String provider) {
        return !locationManager.getLocationRequests(provider).isEmpty();
    }

    /**
     * Counts the posts first so it works after earlier posts, waits for exactly one more, and
     * reads that new entry at the old count's index.
     */
    private void assertNetworkFixPosted(double latitude) throws Exception {
        int posted = backend.locations.size();
        // With startId 0 the fix is dated now; after one delivery startId is 1 and the next fix is
        // dated 60000 ms later, so it is never older than the last one posted.
        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, System.currentTimeMillis() + startId * 60000L, latitude));
        deliverStartedServices();
        await(() -> backend.locations.size() == posted + 1);
        JSONObject geoloc = new JSONObject(backend.locations.get(posted).get("geoloc"));
        assertEquals(latitude, geoloc.getDouble("lat"), 0);
        assertEquals(2.35, geoloc.getDouble("lon"), 0);
        assertEquals(25, geoloc.getDouble("accuracy"), 0);
    }

    @Test
    public void networkFixReachesTheServiceAndIsPosted() throws Exception {
        // Real-time and background reporting are both turned on through the configuration.
        startService(config(KEY_SECRET, true, true));
        assertNetworkFixPosted(48.85);

        // the manifest's meta-data turns real-time reporting on as well
        reporter.reset();
        Bundle metaData = new Bundle();
        metaData.putBoolean("engagement:locationReport:realTime", true);
        metaData.putBoolean("engagement:locationReport:realTime:background", true);
        // The meta-data is written straight into the package info held by the shadow package
        // manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Both flags are off in this configuration, so the post at 43.3 can only come from the
        // meta-data.
        startService(config(KEY_SECRET, false, false));
        assertNetworkFixPosted(43.3);
    }

    @Test
    public void updatesFollowForegroundBackgroundAndPermissions() {
        // Real-time without background: the foreground registers both providers and going to the
        // background removes both.
        startService(config(KEY_SECRET, true, false));
        reporter.onForeground();
        assertTrue(updating(LocationManager.NETWORK_PROVIDER));
        assertTrue(updating(LocationManager.GPS_PROVIDER));
        reporter.onBackground();
        assertFalse(updating(LocationManager.NETWORK_PROVIDER));
        assertFalse(updating(LocationManager.GPS_PROVIDER));

        // With background reporting on, going to the background keeps the network provider but
        // drops GPS.
        reporter.start(config(KEY_SECRET, true, true), new ConnectionString(connectionString(APP_ID, KEY_SECRET)));
        reporter.onForeground();
        reporter.onBackground();
        assertTrue(updating(LocationManager.NETWORK_PROVIDER));
        assertFalse(updating(LocationManager.GPS_PROVIDER));

        reporter.reset();
        // With both permissions denied after a reset, going to the foreground must register no
        // provider.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        reporter.onForeground();
        assertFalse(updating(LocationManager.NETWORK_PROVIDER));
        assertFalse(updating(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void gpsFixIsPostedAndAnOlderFixIsNot() throws Exception {
        startService(config(KEY_SECRET, true, false));
        reporter.onForeground();
        long now = System.currentTimeMillis();
        // No started-service intents are delivered here, unlike for network fixes, yet a post of
        // this GPS fix is awaited.
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, now, 48.85));
        await(() -> backend.locations.size() == 1);

        // Dated 1000 ms before the posted GPS fix, so this one must not be posted.
        Intent older = new Intent(ACTION).putExtra(LocationManager.KEY_LOCATION_CHANGED,
                fix(LocationManager.NETWORK_PROVIDER, now - 1000, 40.0));
        controller.withIntent(older).startCommand(0, ++startId);
        // Dated 1000 ms after the GPS fix, so this one is posted as the second location.
        Intent newer = new Intent(ACTION).putExtra(LocationManager.KEY_LOCATION_CHANGED,
                fix(LocationManager.NETWORK_PROVIDER, now + 1000, 41.0));
        controller.withIntent(newer).startCommand(0, ++startId);
        await(() -> backend.locations.size() == 2);
        // The sleep and await let a late post of the older fix arrive before the count is checked.
        Thread.sleep(200);
        await(() -> true);
        assertEquals(2, backend.locations.size());
        assertEquals(41.0, new JSONObject(backend.locations.get(1).get("geoloc")).getDouble("lat"), 0);
    }

    @Test
    public void refusedKeyStopsAllUpdates() throws Exception {
        // The app id still matches, so the backend answers 401 for the secret rather than 410 for
        // another app.
        startService(config("wrong", true, false));
        reporter.onForeground();
        // Updates are registered before the server has judged the key.
        assertTrue(updating(LocationManager.NETWORK_PROVIDER));
        assertTrue(updating(LocationManager.GPS_PROVIDER));

        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, System.currentTimeMillis(), 48.85));
        deliverStartedServices();
        // The 401 on the first post makes the reporter drop the requests of both providers.
        await(() -> !updating(LocationManager.NETWORK_PROVIDER) && !updating(LocationManager.GPS_PROVIDER));
        assertEquals("POST /rtloc 401", backend.requests.get(0));
    }
}

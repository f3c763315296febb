/*
 * Sends the device's location to the server in real time while reporting is allowed.
 * updateLocationRequests decides which providers to register from the configuration, the manifest
 * meta-data, the permissions, the available providers and the foreground state. Network fixes
 * arrive through a PendingIntent to EngagementService, and GPS fixes through this listener. Both
 * paths end in handleLocation, which posts the newest fix through its own ApiClient. onForeground
 * and onBackground toggle the state and re-register. An authorisation or not-found reply calls
 * reset, which stops both providers; they come back only when start or onForeground runs again.
 */
package com.microsoft.azure.engagement.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.utils.EngagementUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationReporter implements LocationListener {
	private static final LocationReporter INSTANCE = new LocationReporter();
	private final Context context;
	private final EngagementLogger logger;
	private final LocationManager locationManager;
	/**
	 * Network updates are delivered to the service with this action rather than to the listener,
	 * so they can reach the app while it is in the background.
	 */
	private final PendingIntent pendingIntent;
	private EngagementConfiguration config;
	private final ApiClient client;
	private boolean inForeground;
	/**
	 * These flags keep each provider from being registered twice and make the stop methods no-ops
	 * when nothing is active.
	 */
	private boolean networkUpdatesActive;
	private boolean gpsUpdatesActive;
	private Location lastLocation;

	public static LocationReporter getInstance() {
		return INSTANCE;
	}

	private LocationReporter() {
		this.context = AppContext.getContext();
		this.logger = new EngagementLogger();
		this.locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		this.config = ConfigHolder.getConfiguration();
		this.client = new ApiClient();
		// The client starts with the stored configuration's connection string. start later
		// replaces it.
		this.client.setConfig(new ConnectionString(this.config
				.getConnectionString()));
		final Intent intent = new Intent(this.context, EngagementService.class);
		intent.setAction("com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED");
		this.pendingIntent = PendingIntent.getService(this.context, 0, intent,
				0);
	}

	private void stopNetworkUpdates() {
		if (this.networkUpdatesActive) {
			this.locationManager.removeUpdates(this.pendingIntent);
			this.networkUpdatesActive = false;
			this.logger
					.info("Real time location report stopped for provider=network");
		}
	}

	private void stopGpsUpdates() {
		if (this.gpsUpdatesActive) {
			this.locationManager.removeUpdates(this);
			this.gpsUpdatesActive = false;
			this.logger
					.info("Real time location report stopped for provider=gps");
		}
	}

	private void updateLocationRequests() {
		final Bundle appMetaData = EngagementUtils.getMetaData(this.context);
		// Each switch is on if either the configuration or the app's manifest meta-data enables
		// it. A missing meta-data key reads as false.
		final boolean allowLocationRequest = (this.config.isRealtimeLocationReport() || appMetaData
				.getBoolean("engagement:locationReport:realTime"));
		final boolean allowBackgroundLocationRequest = (this.config
				.isBackgroundRealtimeLocationReport() || appMetaData
				.getBoolean("engagement:locationReport:realTime:background"));
		final boolean allowFineLocationRequest = (this.config
				.isFineRealtimeLocationReport() || appMetaData
				.getBoolean("engagement:locationReport:realTime:fine"));
		boolean canGetNetworkLocation = false;
		// Network location needs either the coarse or the fine permission, plus an existing
		// "network" provider.
		if (allowLocationRequest
				&& ((this.context
						.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || this.context
						.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && this.locationManager
						.getProvider("network") != null)) {
			canGetNetworkLocation = true;
		}
		// Network updates continue in the background only when background reporting is allowed.
		if (canGetNetworkLocation
				&& (allowBackgroundLocationRequest || this.inForeground)) {
			if (!this.networkUpdatesActive) {
				// Network updates come at most every 60 s or 50 m. GPS updates below come every 10
				// s or 10 m.
				this.locationManager
						.requestLocationUpdates("network", 60000L, 50f,
								this.pendingIntent);
				this.networkUpdatesActive = true;
				this.logger
						.info("Real time location report started for provider=network");
			}
		} else {
			this.stopNetworkUpdates();
		}
		boolean canGetGpsLocation = false;
		// GPS needs the fine switch and the fine permission. Unlike network, it runs only in the
		// foreground.
		if (allowLocationRequest
				&& allowFineLocationRequest
				&& this.context
						.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				&& this.locationManager.getProvider("gps") != null) {
			canGetGpsLocation = true;
		}
		if (canGetGpsLocation && this.inForeground) {
			if (!this.gpsUpdatesActive) {
				this.locationManager.requestLocationUpdates("gps", 10000L,
						10f, this);
				this.gpsUpdatesActive = true;
				this.logger
						.info("Real time location report started for provider=gps");
			}
		} else {
			this.stopGpsUpdates();
		}
	}

	public final void handleLocation(final Location location) {
		// Nothing is sent until the connection string supplies an endpoint.
		if (this.client.getConfig().getEndpoint() == null) {
			return;
		}
		// A fix no newer than the last one sent is dropped, so the two providers cannot resend old
		// positions.
		if (this.lastLocation != null
				&& location.getTime() <= this.lastLocation.getTime()) {
			return;
		}
		this.lastLocation = location;
		this.logger.debug("Real time location triggered: provider="
				+ location.getProvider() + " lat=" + location.getLatitude()
				+ " lon=" + location.getLongitude() + " accuracy="
				+ location.getAccuracy());
		// Any earlier send, whether in flight or waiting to retry, is dropped without its
		// callback, so only the newest location is posted.
		this.client.close(false);
		final JSONObject coords = new JSONObject();
		try {
			coords.put("lat", location.getLatitude());
			coords.put("lon", location.getLongitude());
			coords.put("accuracy", location.getAccuracy());
		} catch (JSONException e) {
			// put throws only for non-finite numbers such as NaN coordinates.
			throw new RuntimeException(e);
		}

		// The offset is the fix's age. For example, a fix taken 5000 ms ago gives toffset 5000.
		final long timeOffset = System.currentTimeMillis() - location.getTime();
		this.client.sendRealtimeLocation(coords, timeOffset,
				new ApiClient.Callback() {
					@Override
					public final void onResponse(
							final ApiClient.Response response) {
						final int statusCode = response.statusCode;
						// Each of these codes stops reporting: a -1 permission failure, 401, 403,
						// 404 and 410. Any other outcome leaves updates running.
						if (statusCode == -1 || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
								|| statusCode == HttpURLConnection.HTTP_GONE
								|| statusCode == HttpURLConnection.HTTP_FORBIDDEN
								|| statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
							LocationReporter.this.reset();
						}
					}
				});
	}

	public final void setAppId(final String appId) {
		this.client.setAppId(appId);
	}

	public final void start(final EngagementConfiguration config,
			final ConnectionString connectionString) {
		this.config = config;
		this.client.setConfig(connectionString);
		this.updateLocationRequests();
	}

	public final void reset() {
		this.stopNetworkUpdates();
		this.stopGpsUpdates();
		// Clearing lastLocation lets the next fix be sent whatever its time.
		this.lastLocation = null;
	}

	public final void onForeground() {
		this.inForeground = true;
		this.updateLocationRequests();
	}

	public final void onBackground() {
		final Bundle appMetaData = EngagementUtils.getMetaData(this.context);
		final boolean allowLocationRequest = (this.config
				.isRealtimeLocationReport() || appMetaData
				.getBoolean("engagement:locationReport:realTime"));
		final boolean allowBackgroundLocationRequest = (this.config
				.isBackgroundRealtimeLocationReport() || appMetaData
				.getBoolean("engagement:locationReport:realTime:background"));
		// Unlike onForeground, this does not re-check permissions or providers. It only drops
		// network updates that background reporting forbids.
		if (!allowLocationRequest || !allowBackgroundLocationRequest) {
			this.stopNetworkUpdates();
		}
		// GPS is always stopped, because it runs only in the foreground.
		this.stopGpsUpdates();
		this.inForeground = false;
	}

	@Override
	public final void onLocationChanged(final Location location) {
		this.handleLocation(location);
	}

	@Override
	public final void onProviderDisabled(final String provider) {
	}

	@Override
	public final void onProviderEnabled(final String provider) {
	}

	@Override
	public final void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
	}
}

/*
 * Keeps the best known device location for an activity by listening to the platform
 * LocationManager: updates from the network and GPS providers are registered in onStart and
 * removed in onStop and onDestroy. Each incoming fix replaces lastLocation only when LocationUtils
 * judges it better, and getLastLocation exposes the result to the rest of the app. When no
 * provider is available, subclasses can call showLocationProviderNotification, which posts a
 * notification that opens the location settings and also shows a toast.
 */
package com.miderex.emobility.ekwh.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.miderex.emobility.ekwh.Constants;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.util.LocationUtils;

import java.util.concurrent.TimeUnit;

/**
 * Abstract class to handle common location actions.
 */
public abstract class LocationAwareActivity extends OrmBaseActivity implements
		LocationListener {

	/**
	 * Minimum movement in metres between updates; it is passed together with MIN_TIME_BW_UPDATES,
	 * so updates wait for both the time and the distance.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 20000L;

	// Update location every 5 minutes
	private static final long MIN_TIME_BW_UPDATES = TimeUnit.MINUTES.toMillis(5);

	/**
	 * Null until the first fix is accepted; after that it only changes to a better fix.
	 */
	private Location lastLocation;

	private LocationManager locationManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onStart, which uses the manager to register for updates.
		this.locationManager = (LocationManager) getBaseContext()
				.getSystemService(LOCATION_SERVICE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers on every start, a restart or a recreation too, since onStop removes the
		// updates. Both providers may be registered on the same listener; onLocationChanged keeps
		// only the better fix.
		if (LocationUtils.isNetworkProviderAvailable(locationManager)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		}
		if (LocationUtils.isGpsProviderAvailable(locationManager)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		}
	}

	/**
	 * Lets subclasses decide whether to call showLocationProviderNotification.
	 */
	protected boolean isAnyLocationProviderAvailable() {
		return LocationUtils.isAnyLocationProviderAvailable(locationManager);
	}

	protected void showLocationProviderNotification() {
		// Auto-cancel makes the notification disappear once the user taps it.
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_icon_e_mobility)
				.setContentTitle(
						getString(R.string.LOC_ACQ_FAILED_NOTIFICATION))
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(getString(R.string.LOC_TURN_ON_PROVIDER)));

		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Tapping the notification opens the system location source settings, where a provider can
		// be switched on.
		stackBuilder.addNextIntent(new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		final PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Build the notification and issues it with notification
		// manager.
		mNotificationManager.notify(
				Constants.EKWH_LOCATION_PROVIDER_NOTIFICATION_ID,
				mBuilder.build());

		showToast(R.string.LOC_ACQ_FAILED_TOAST, Toast.LENGTH_LONG, false);

	}

	/**
	 * Null checks cover calls made before onCreate has set the manager and calls with no listener.
	 */
	protected void removeLocationListener(final LocationListener locationListener) {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops updates while the activity is not visible; onStart registers them again.
		removeLocationListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeLocationListener(this);
	}

	@Override
	public void onLocationChanged(final Location location) {
		// only better location results in updates.
		if (LocationUtils.isBetterLocation(location, this.lastLocation)) {
			// A worse fix is dropped, so lastLocation keeps the best one received so far.
			this.lastLocation = location;
		}
	}

	public Location getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * Provider changes are not acted on; availability is checked again each time onStart runs.
	 */
	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
	}
}

/*
 * Keeps a Play Services location client tied to the fragment's visibility: onResume connects it,
 * onConnected then asks for updates using getLocationRequest, and onPause stops the updates and
 * disconnects. Each update is stored in myCurrentLocation, and any disconnect or failed connection
 * clears it. getMyCurrentLocation prefers that stored fix and otherwise falls back to the host
 * activity's last location, so callers still get a position while this client has none.
 */
package com.miderex.emobility.ekwh.base;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.miderex.emobility.ekwh.UseCase;

import java.util.concurrent.TimeUnit;

/**
 * Base class to handle location services
 * 
 * 
 */
public class BaseLocationFragment extends BaseFragment implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Distance in metres that the device must move before a new update is delivered.
	 */
	protected static final float SMALLEST_DISPLACEMENT = 20000.0f;
	/**
	 * Shared by every subclass that does not override getLocationRequest: an update about every
	 * minute, never more often than every 5 seconds, at balanced power accuracy.
	 */
	protected static final LocationRequest DEFAULT_LOCATION_REQUEST = LocationRequest
			.create()
			.setInterval(TimeUnit.MINUTES.toMillis(1))
			.setFastestInterval(TimeUnit.SECONDS.toMillis(5))
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
			// Update location every 20 km of displacement
			.setSmallestDisplacement(SMALLEST_DISPLACEMENT);

	protected LocationClient locationClient;
	protected Location myCurrentLocation;

	protected BaseLocationFragment(final UseCase useCase) {
		super(useCase);
	}

	/*
	 * Called when the fragment becomes visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setUpLocationClientIfPossible();
	}

	/*
	 * Called when the fragment is no longer visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
	}

	private void setUpLocationClientIfPossible() {
		// Created once per fragment and connected again on each resume, since onPause disconnects
		// it. connect() is asynchronous, so updates start only in onConnected.
		if (locationClient == null) {
			locationClient = new LocationClient(getBaseActivity()
					.getApplicationContext(), this, this);
		}
		locationClient.connect();
	}

	/**
	 * Hook for subclasses that need a different request; onConnected reads it each time the client
	 * connects.
	 */
	protected LocationRequest getLocationRequest() {
		return DEFAULT_LOCATION_REQUEST;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Runs after the asynchronous connect started in onResume has finished, which is the
		// earliest point at which updates can be requested.
		locationClient.requestLocationUpdates(getLocationRequest(), this);
	}

	@Override
	public void onDisconnected() {
		// Clearing the fix makes getMyCurrentLocation fall back to the activity's location, not an
		// outdated one.
		myCurrentLocation = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		myCurrentLocation = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.myCurrentLocation = location;
	}

	/**
	 * Returns null while detached; otherwise this fragment's own fix, or the activity's
	 * getLastLocation() when it has none.
	 */
	public Location getMyCurrentLocation() {
		return (getBaseActivity() != null) ? myCurrentLocation != null ? myCurrentLocation
				: getBaseActivity().getLastLocation() : null;
	}

}

/*
 * Helpers for choosing and measuring locations. isBetterLocation decides whether a new fix should
 * replace the current best, and getDistance gives metres between two map points. The provider
 * checks ask a LocationManager whether network or GPS location is enabled.
 */
package com.miderex.emobility.ekwh.util;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public final class LocationUtils {

	/**
	 * Two minutes in milliseconds: beyond this gap, age alone decides.
	 */
	private static final long TWO_MINUTES = 2 * 60 * 1000;
	private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;

	private LocationUtils() {
	}

	/**
	 * Whether location is a better fix than currentBest: any fix beats none, no fix beats nothing;
	 * otherwise a much newer fix wins, a much older one loses, and in between accuracy decides.
	 */
	public static boolean isBetterLocation(final Location location, final Location currentBest) {
		if (location == null) {
			return false;
		}
		if (currentBest == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBest.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		} else if (timeDelta < -TWO_MINUTES) {
			return false;
		}
		boolean isNewer = timeDelta > 0;

		// Accuracy is a radius in metres, so smaller is better. The difference is truncated to
		// int, so 12.9 against 12.2 gives 0 and counts as equally accurate.
		int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE;
		// Provider names are compared null-safely, and two null providers count as the same.
		boolean isFromSameProvider = location.getProvider() == null
				? currentBest.getProvider() == null
				: location.getProvider().equals(currentBest.getProvider());

		// A fix 30 s newer, 150 m less accurate and from the same provider passes the third test.
		// At 250 m less accurate it fails and false is returned.
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Distance between the two points in metres.
	 */
	public static float getDistance(final LatLng a, final LatLng b) {
		float[] results = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0];
	}

	public static boolean isNetworkProviderAvailable(final LocationManager locationManager) {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isGpsProviderAvailable(final LocationManager locationManager) {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isAnyLocationProviderAvailable(final LocationManager locationManager) {
		return isNetworkProviderAvailable(locationManager) || isGpsProviderAvailable(locationManager);
	}
}

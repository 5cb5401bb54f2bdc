/*
 * Stand-in for Google Play services' LocationClient (the real library is not available here). It
 * hands on to Android's LocationManager: connect() reports onConnected on the main thread, and
 * requestLocationUpdates forwards every fix the manager gets (its passive provider, so fixes of
 * any provider) to the listener on the main thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    /**
     * The connection never fails here, so connectionFailedListener is never called.
     */
    public LocationClient(final Context context,
            final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Asynchronous like the real one: onConnected(null) follows on the main thread.
     */
    public void connect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                connectionCallbacks.onConnected(null);
            }
        });
    }

    /**
     * Stops all updates. Does not call onDisconnected (that is for a lost connection).
     */
    public void disconnect() {
        connected = false;
        for (final android.location.LocationListener forwarder : forwarders.values()) {
            locationManager.removeUpdates(forwarder);
        }
        forwarders.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Replaces an earlier request of the same listener. The request's fastest interval and
     * smallest displacement limit how often fixes are passed on.
     */
    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        // There is no connected check here; the real client throws IllegalStateException when it
        // is not connected.
        removeLocationUpdates(listener);
        final android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }
        };
        forwarders.put(listener, forwarder);
        // Unlike the real client, nothing here turns a provider on, so no fix arrives unless some
        // other request makes one. The fastest interval is also passed as the manager's minimum
        // time between fixes.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.fastestInterval,
                request.smallestDisplacement, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(final LocationListener listener) {
        // This needs no connection either, unlike the real client, which throws when it is not
        // connected.
        final android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }
}

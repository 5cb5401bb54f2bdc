/*
 * Stand-in for Google Play services' LocationRequest (the real library is not available here):
 * plain values with chained setters. The LocationClient stand-in reads the fastest interval and
 * the smallest displacement; the interval and the priority are taken and not kept (its passive
 * provider gets fixes as other providers make them).
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long fastestInterval = 600000L;
    float smallestDisplacement = 0.0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(final long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(final long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Any value is accepted here; the real setter rejects an unknown priority with
     * IllegalArgumentException.
     */
    public LocationRequest setPriority(final int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(final float meters) {
        smallestDisplacement = meters;
        return this;
    }
}

/*
 * Stand-in for Google Play services' LocationRequest (the real library is not available here):
 * plain values with chained setters, read by the LocationClient stand-in.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    float smallestDisplacement = 0.0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(final long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(final long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(final int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(final float meters) {
        smallestDisplacement = meters;
        return this;
    }
}

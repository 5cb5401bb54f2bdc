/*
 * Stand-in for Google Play services' location LocationListener (the real library is not
 * available here). Not android.location.LocationListener.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

/*
 * Stand-in for Google Maps' VisibleRegion (the real library is not available here): the map is
 * always north up, so the corners' box is latLngBounds.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng farLeft;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(final LatLng nearLeft, final LatLng farLeft, final LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.farLeft = farLeft;
        this.latLngBounds = latLngBounds;
    }
}

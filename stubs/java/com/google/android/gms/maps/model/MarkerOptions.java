/*
 * Stand-in for Google Maps' MarkerOptions (the real library is not available here): the values a
 * marker is made from; GoogleMap.addMarker copies them.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(final String title) {
        this.title = title;
        return this;
    }

    /** The map draws no info window of its own, so the snippet is not kept. */
    public MarkerOptions snippet(final String snippet) {
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}

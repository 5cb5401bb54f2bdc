/*
 * Stand-in for Google Maps' CameraPosition (the real library is not available here): where the
 * camera looks and how far it is zoomed.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * This stub keeps no tilt or bearing, unlike Google Maps' CameraPosition.
     */
    public CameraPosition(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Stand-in for Google Maps' CameraUpdate (the real library is not available here): either a
 * target with a zoom, or a box to fit into the map's view with a padding in pixels. GoogleMap
 * works out the camera position when it is applied.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(final LatLng target, final float zoom, final LatLngBounds bounds, final int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}

/*
 * Stand-in for Google Maps' CameraUpdateFactory (the real library is not available here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /**
     * Applying it throws IllegalStateException while the map's view has no size yet, or when the
     * padding on both sides takes more than the view's width or height.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(null, 0.0f, bounds, padding);
    }
}
